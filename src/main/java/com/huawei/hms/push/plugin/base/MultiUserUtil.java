/*
 * Reads the calling process's user id by reflection on android.os.UserHandle and falls back to
 * -999 when the lookup or the call fails. TokenSwap sends the value as user_id and BaseFun logs
 * it.
 */
package com.huawei.hms.push.plugin.base;

import com.huawei.hms.support.log.HMSLog;

import java.lang.reflect.InvocationTargetException;

/**
 * 多用户工具类
 */
public abstract class MultiUserUtil {
    public static int getUserId() {
        // Every catch branch below returns this value unchanged.
        int userId = -999;
        try {
            //反射获取UserHandle.myUserId()
            Class<?> cls = Class.forName("android.os.UserHandle");
            // myUserId is static, so invoke ignores the receiver passed to it, and the Integer
            // result is unboxed.
            userId = (Integer) cls.getDeclaredMethod("myUserId").invoke(cls);
            HMSLog.d("MultiUserUtil", "getUserId: " + userId);
            return userId;
        } catch (ClassNotFoundException e) {
            HMSLog.e("MultiUserUtil", "Class Not Found Exception.");
            return userId;
        } catch (NoSuchMethodException e) {
            HMSLog.e("MultiUserUtil", "No Such Method Exception.");
            return userId;
        } catch (IllegalAccessException e) {
            HMSLog.e("MultiUserUtil", "Illegal Access Exception.");
            return userId;
        } catch (IllegalArgumentException e) {
            HMSLog.e("MultiUserUtil", "Illegal Argument Exception.");
            return userId;
        } catch (InvocationTargetException e) {
            HMSLog.e("MultiUserUtil", "Invocation Target Exception.");
            return userId;
        }
    }
}
