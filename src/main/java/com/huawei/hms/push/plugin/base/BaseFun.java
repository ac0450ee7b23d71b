/*
 * Shared helpers for the token and topic requests. mapErrorCode turns a per-app token result code
 * into an ErrorEnum. buildSegmentation assembles the device and version block that TokenSwap and
 * TopicSubscribe put into their request bodies. logAppInfo writes the configured project, app and
 * package ids, the subject id and the current user id to the log.
 */
package com.huawei.hms.push.plugin.base;

import android.content.Context;

import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.android.SystemUtils;
import com.huawei.hms.push.plugin.base.utils.CommFun;
import com.huawei.hms.support.log.HMSLog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServicesConfig;
import unnamed.ServicesConfigLoader;

/**
 * Token与话题请求的公共方法
 */
public abstract class BaseFun {
    /**
     * Codes 1, 3, 6, 8 and 9 each map to their own error, and any other code, for example 2, falls
     * through to ERROR_PUSH_SERVER. TokenSwap calls this only for entries whose ret is not 0.
     */
    public static ErrorEnum mapErrorCode(int retCode) {
        if (retCode == 1) {
            return ErrorEnum.ERROR_NO_RIGHT;
        }
        if (retCode == 3) {
            return ErrorEnum.ERROR_TOKEN_DECRYPT;
        }
        if (retCode == 6) {
            return ErrorEnum.ERROR_NOT_ALLOW_CROSS_APPLY;
        }
        if (retCode == 8) {
            return ErrorEnum.ERROR_INVALID_PARAMETERS;
        }
        if (retCode != 9) {
            return ErrorEnum.ERROR_PUSH_SERVER;
        }
        return ErrorEnum.ERROR_MULTISENDER_NO_RIGHT;
    }

    /**
     * 获取请求body中的segmentation部分
     */
    public static JSONObject buildSegmentation(Context context) {
        JSONObject segmentation = new JSONObject();
        try {
            segmentation.put("hms_version", CommFun.getHmsVersionName(context));
            segmentation.put("lang", Locale.getDefault().getLanguage());
            //本地国家码
            segmentation.put("region", SystemUtils.getLocalCountry());
            //用户类型系统属性
            segmentation.put("phone_type", SystemUtils.getSystemProperties("ro.logsystem.usertype", ""));
            segmentation.put("agent_version", "");
            //pushagent应用版本
            segmentation.put("nc_version", CommFun.getAppVersionName(context, "com.huawei.android.pushagent"));
        } catch (JSONException e) {
            HMSLog.e("BaseFun", "Build segmentation exception.");
            // A failed put yields null rather than a partly filled object, and callers put the
            // returned value straight into their request.
            segmentation = null;
        }
        return segmentation;
    }

    public static void logAppInfo(Context context, String subjectId) {
        ServicesConfig config = ServicesConfigLoader.load(context);
        HMSLog.i("BaseFun",
            "project_id:" + config.getString("client/project_id") + ",app_id:" + config.getString("client/app_id") + ",package_name:" + config.getString("client/package_name") + ",subjectId:" + subjectId + ",current-user:" + MultiUserUtil.getUserId());
    }
}
