package com.huawei.hms.push.utils;

import android.content.Context;

import com.huawei.hms.support.log.HMSLog;

/**
 * Stand-in for the push SDK's event reporting: logs each reported exit.
 */
public final class PushBiUtil {
    public static void reportExit(Context context, String method, String appId, int code) {
        HMSLog.i("PushBiUtil", method + " exit, appId: " + appId + ", code: " + code);
    }
}
