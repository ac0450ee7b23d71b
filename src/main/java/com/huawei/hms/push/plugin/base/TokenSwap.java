/*
 * Builds the request that applies for push tokens for this app and for other subject ids, resolves
 * the apply URL from the configured country code, and hands each token in the server reply to
 * PluginUtil.onNewToken. buildTokenRequest nests device info and a proxy object inside
 * token_context, next to BaseFun's segmentation and the proxy platform. The proxy object holds one
 * app entry per subject id. buildApplyUrl and parseTokenResponse report their own failures through
 * onNewToken. For each successful token, the token sign is cached and the subject is recorded in
 * SubscriptionStore.
 */
package com.huawei.hms.push.plugin.base;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.plugin.ProxyCenter;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.push.plugin.base.utils.CommFun;
import com.huawei.hms.push.utils.PluginUtil;
import com.huawei.hms.support.log.HMSLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServicesConfig;
import unnamed.ServicesConfigLoader;

/**
 * 获取Token
 */
public class TokenSwap {
    public static String createTokenRequest(Context context, String delegateToken, List subjectIds) {
        return buildTokenRequest(context, delegateToken, subjectIds);
    }

    public static void handleTokenResponse(Context context, String response) {
        parseTokenResponse(context, response);
    }

    public static String getApplyUrl(Context context) {
        return buildApplyUrl(context);
    }

    /**
     * Wraps registerId in a ResponseTask and passes it to TaskExecutor.execute.
     */
    public static void processResponseAsync(Context context, String registerId) {
        TaskExecutor.execute(new ResponseTask(context, registerId));
    }

    /**
     * Returns null when the subject list is empty or a JSON put fails, and the serialized body
     * otherwise.
     */
    public static String buildTokenRequest(Context context, String delegateToken, List<String> subjectIds) {
        try {
            JSONObject deviceInfo = new JSONObject();
            //aaid
            deviceInfo.put("device_id", HmsInstanceId.getInstance(context).getId());
            deviceInfo.put("device_id_type", 6);
            deviceInfo.put("country_code", CommFun.getCountryCode(context, "country_code"));
            //渠道模式
            deviceInfo.put("channel_mode", 2);
            JSONObject proxy = new JSONObject();
            //代理名
            proxy.put("name", ProxyCenter.getProxy().getProxyType());
            JSONObject tokenContext = new JSONObject();
            tokenContext.put("device_info", deviceInfo);
            tokenContext.put("proxy", proxy);
            //请求的应用列表
            JSONArray apps = buildAppsArray(context, delegateToken, subjectIds);
            // An empty list leaves no app to apply for, so no request is built.
            if (apps.length() == 0) {
                return null;
            }
            //列表信息
            proxy.put("apps", apps);
            //请求的json
            JSONObject request = new JSONObject();
            request.put("token_context", tokenContext);
            request.put("token_segmentation", BaseFun.buildSegmentation(context));
            //平台信息
            request.put("token_platform", ProxyCenter.getProxy().getPlatform());
            return request.toString();
        } catch (JSONException e) {
            HMSLog.e("TokenSwap", "Catch JSONException.");
            return null;
        }
    }

    /**
     * Adds one entry per subject id in list order without removing duplicates, so an empty list
     * gives an empty array.
     */
    public static JSONArray buildAppsArray(Context context, String delegateToken, List<String> subjectIds) {
        JSONArray apps = new JSONArray();
        for (String subjectId : subjectIds) {
            apps.put(buildAppInfo(context, delegateToken, subjectId));
        }
        return apps;
    }

    /**
     * Fills one app entry from the services config and the instance id, loading the config again
     * on each call. Returns null if a put fails.
     */
    public static JSONObject buildAppInfo(Context context, String delegateToken, String subjectId) {
        JSONObject appInfo = new JSONObject();
        try {
            ServicesConfig config = ServicesConfigLoader.load(context);
            //project_id
            appInfo.put("project_id", config.getString("client/project_id"));
            //app_id
            appInfo.put("app_id", config.getString("client/app_id"));
            //请求token的包名
            appInfo.put("pkg_name", config.getString("client/package_name"));
            appInfo.put("delegate_token", delegateToken);
            appInfo.put("aaid", HmsInstanceId.getInstance(context).getId());
            //本应用的subject_id为空
            if (TextUtils.equals(subjectId, context.getPackageName())) {
                appInfo.put("subject_id", "");
            } else {
                appInfo.put("subject_id", subjectId);
            }
            //当前用户ID
            appInfo.put("user_id", MultiUserUtil.getUserId());
            //非快应用
            appInfo.put("is_fast_app", false);
            //华为推送服务的版本
            appInfo.put("sdk_version", CommFun.getMeta(context, "com.huawei.hms.client.service.name:push"));
            //打印appId,projectId,package,subjectId,UserId信息
            BaseFun.logAppInfo(context, subjectId);
            return appInfo;
        } catch (JSONException e) {
            HMSLog.e("TokenSwap", "Build app exception.");
            return null;
        }
    }

    /**
     * Both failure paths report the error through onNewToken before returning null, so the caller
     * has nothing left to report. With a base URL B, the result is B followed by
     * /rest/proxy/v1/apply.
     */
    public static String buildApplyUrl(Context context) {
        //没有国别码时返回失败
        String countryCode = CommFun.getCountryCode(context, "country_code");
        if (TextUtils.isEmpty(countryCode)) {
            HMSLog.w("TokenSwap", "app not config data storage region.");
            PluginUtil.onNewToken(context, null, null, ErrorEnum.ERROR_STORAGE_LOCATION_EMPTY);
            return null;
        }
        String baseUrl = BaseUtils.getBaseUrl(context, "com.huawei.hms.push.proxy", "TOKEN", null, countryCode);
        if (TextUtils.isEmpty(baseUrl)) {
            PluginUtil.onNewToken(context, null, null, ErrorEnum.ERROR_FETCH_DOMAIN_FAILED);
            return null;
        }
        //拼接路径
        return baseUrl + "/rest/proxy/v1/apply";
    }

    /**
     * Handles each array entry on its own: a non-zero ret reports a mapped error for that subject,
     * and ret 0 caches the token sign and delivers the token. An empty response, a missing tokens
     * array or a parse failure reports ERROR_PUSH_SERVER with no subject id.
     */
    public static void parseTokenResponse(Context context, String response) {
        if (TextUtils.isEmpty(response)) {
            HMSLog.e("TokenSwap", "Https response is empty.");
            PluginUtil.onNewToken(context, null, null, ErrorEnum.ERROR_PUSH_SERVER);
            return;
        }
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONArray tokens = responseJson.optJSONArray("tokens");
            if (tokens == null) {
                PluginUtil.onNewToken(context, null, null, ErrorEnum.ERROR_PUSH_SERVER);
                return;
            }
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject tokenJson = tokens.getJSONObject(i);
                // An entry without ret falls back to 256, which is non-zero, so it counts as a
                // failure, and mapErrorCode maps it to ERROR_PUSH_SERVER.
                int retCode = tokenJson.optInt("ret", 256);
                String subjectId = tokenJson.optString("subject_id");
                if (retCode != 0) {
                    HMSLog.e("TokenSwap", "Https response body's ret code:" + retCode + ",subId:" + subjectId + ",error message:" + tokenJson.optString("msg"));
                    PluginUtil.onNewToken(context, null, subjectId, BaseFun.mapErrorCode(retCode));
                } else {
                    String token = tokenJson.optString("token");
                    String tokenSign = tokenJson.optString("token_sign");
                    String pkgName = tokenJson.optString("pkg_name");
                    HMSLog.i("TokenSwap", "Https response body's subjectId: " + subjectId + ", package name: " + pkgName);
                    // The cache key includes the subject id, so each subject keeps its own sign.
                    BaseUtils.saveCacheData(context, "token_sign|" + subjectId, tokenSign, true);
                    PluginUtil.onNewToken(context, token, subjectId, ErrorEnum.SUCCESS);
                    // An empty subject id is recorded under this app's package name, matching how
                    // buildAppInfo sends the own package as an empty subject id.
                    if (TextUtils.isEmpty(subjectId)) {
                        SubscriptionStore.getInstance(context).record(context.getPackageName(), 1);
                    } else {
                        SubscriptionStore.getInstance(context).record(subjectId, 1);
                    }
                }
            }
        } catch (JSONException e) {
            HMSLog.e("TokenSwap", "Has JSONException.");
            PluginUtil.onNewToken(context, null, null, ErrorEnum.ERROR_PUSH_SERVER);
        } catch (Exception e) {
            HMSLog.e("TokenSwap", "Exception occurred.");
            PluginUtil.onNewToken(context, null, null, ErrorEnum.ERROR_PUSH_SERVER);
        }
    }
}
