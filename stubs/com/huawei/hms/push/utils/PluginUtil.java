package com.huawei.hms.push.utils;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.support.log.HMSLog;

import org.json.JSONObject;

/**
 * Stand-in for the push SDK's plug-in callbacks. onNewToken keeps a delivered token as the
 * subject's local token and hands every result, success or failure, to the app as a broadcast
 * of ACTION_NEW_TOKEN with the extras token, subject_id, error and error_code.
 */
public final class PluginUtil {
    public static final String ACTION_NEW_TOKEN = "com.huawei.hms.push.action.NEW_TOKEN";

    public static void onNewToken(Context context, String token, String subjectId, ErrorEnum errorEnum) {
        if (errorEnum == ErrorEnum.SUCCESS) {
            BaseUtils.saveLocalToken(context, subjectId, token);
        }
        Intent intent = new Intent(ACTION_NEW_TOKEN).setPackage(context.getPackageName());
        intent.putExtra("token", token);
        intent.putExtra("subject_id", subjectId);
        intent.putExtra("error", errorEnum.name());
        intent.putExtra("error_code", errorEnum.getExternalCode());
        context.sendBroadcast(intent);
    }

    public static void onAppOpened(Context context, String appId, String packageName, JSONObject segmentation) {
        HMSLog.i("PluginUtil", "app opened, segmentation: " + segmentation);
    }
}
