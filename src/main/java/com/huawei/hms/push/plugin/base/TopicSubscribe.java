/*
 * Sends topic subscribe and unsubscribe requests for TopicSubscribeTask. It picks the endpoint
 * from the country code and the action, builds the JSON body from the topic, token, token sign and
 * services config, and turns the server reply into a result or an exception on the caller's
 * TaskCompletion. Every failure goes through reportFailure, which completes the task with the
 * error and writes a push.subscribe BI record with its external code. Success writes the same
 * record with code 0. The first four public methods forward to the builders and parsers.
 */
package com.huawei.hms.push.plugin.base;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.plugin.ProxyCenter;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.push.plugin.base.utils.CommFun;
import com.huawei.hms.push.utils.PushBiUtil;
import com.huawei.hms.support.log.HMSLog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServicesConfig;
import unnamed.ServicesConfigLoader;
import unnamed.TaskCompletion;

/**
 * 话题订阅，发起http请求
 */
public class TopicSubscribe {
    public static String resolveSubscribeUrl(Context context, String appId, String action, TaskCompletion taskCompletion) {
        return buildSubscribeUrl(context, appId, action, taskCompletion);
    }

    public static String createSubscribeBody(Context context, String topic, String token, String tokenSign) {
        return buildSubscribeBody(context, topic, token, tokenSign);
    }

    public static void notifyResponse(Context context, String appId, String response, TaskCompletion taskCompletion) {
        parseSubscribeResponse(context, appId, response, taskCompletion);
    }

    public static void notifyError(Context context, String appId, ErrorEnum errorEnum, TaskCompletion taskCompletion) {
        reportFailure(context, appId, errorEnum, taskCompletion);
    }

    /**
     * Wraps the request in a TopicSubscribeTask and passes it to TaskExecutor.execute, and that
     * task later completes taskCompletion.
     */
    public static void submitSubscribe(Context context, String topic, String action, final String appId, final TaskCompletion<Void> taskCompletion) {
        TaskExecutor.execute(new TopicSubscribeTask(context, appId, taskCompletion, action, topic));
    }

    //拼接请求地址
    public static String buildSubscribeUrl(Context context, String appId, String action, TaskCompletion<Void> taskCompletion) {
        //获取国别
        String countryCode = CommFun.getCountryCode(context, "country_code");
        // Each null return below has already called reportFailure, so callers must not report the
        // failure again.
        if (TextUtils.isEmpty(countryCode)) {
            //app没配置国别信息
            HMSLog.w("TopicSubscribe", "app not config data storage region.");
            reportFailure(context, appId, ErrorEnum.ERROR_STORAGE_LOCATION_EMPTY, taskCompletion);
            return null;
        }
        //获取service接口地址
        String baseUrl = BaseUtils.getBaseUrl(context, "com.huawei.hms.push.proxy", "TOPIC", null, countryCode);
        if (TextUtils.isEmpty(baseUrl)) {
            reportFailure(context, appId, ErrorEnum.ERROR_FETCH_DOMAIN_FAILED, taskCompletion);
            HMSLog.w("TopicSubscribe", "get domain from properties failed.");
            return null;
        }
        //拼接请求地址
        if (TextUtils.equals(action, "sub")) {
            return baseUrl + "/rest/appdata/v1/topic/subscribe";
        }
        if (TextUtils.equals(action, "un_sub")) {
            return baseUrl + "/rest/appdata/v1/topic/unsubscribe";
        }
        HMSLog.e("TopicSubscribe", "neither sub nor un-sub topic.");
        reportFailure(context, appId, ErrorEnum.ERROR_TOPIC_SEND, taskCompletion);
        return null;
    }

    /**
     * Returns null on a JSON failure without reporting it, and TopicSubscribeTask turns that null
     * into ERROR_BUILD_CONTENT_ERROR.
     */
    public static String buildSubscribeBody(Context context, String topic, String token, String tokenSign) {
        JSONObject body = new JSONObject();
        try {
            //话题
            body.put("topic", topic);
            //token
            body.put("token", token);
            //作用域
            JSONObject topicScope = new JSONObject();
            // topic_scope is attached while still empty. The ids put into it later still appear in
            // the output because the object is shared by reference.
            body.put("topic_scope", topicScope);
            //话题请求签名
            JSONObject topicSign = new JSONObject();
            topicSign.put("token_sign", tokenSign);
            body.put("topic_sign", topicSign);
            ServicesConfig config = ServicesConfigLoader.load(context);
            //项目相关信息（project_id, app_id, pkg_name）
            topicScope.put("project_id", config.getString("client/project_id"));
            topicScope.put("app_id", config.getString("client/app_id"));
            //请求token的包名
            topicScope.put("pkg_name", config.getString("client/package_name"));
            body.put("topic_segmentation", BaseFun.buildSegmentation(context));
            //平台信息
            body.put("topic_platform", ProxyCenter.getProxy().getPlatform());
            return body.toString();
        } catch (JSONException e) {
            HMSLog.e("TopicSubscribe", "Build request content catch JSONException.");
            return null;
        }
    }

    //解析订阅或取消订阅的响应
    public static void parseSubscribeResponse(Context context, String appId, String response, TaskCompletion<Void> taskCompletion) {
        // An empty or unparsable response, or any exception while handling it, fails with
        // ERROR_TOPIC_SEND. A non-zero ret is mapped by mapTopicError instead.
        if (TextUtils.isEmpty(response)) {
            HMSLog.e("TopicSubscribe", "Https response is empty.");
            reportFailure(context, appId, ErrorEnum.ERROR_TOPIC_SEND, taskCompletion);
            return;
        }
        try {
            JSONObject responseJson = new JSONObject(response);
            // A reply without ret falls back to 256, which mapTopicError turns into
            // ERROR_PUSH_SERVER.
            int retCode = responseJson.optInt("ret", 256);
            HMSLog.i("TopicSubscribe", "Https response body's ret code: " + retCode + ", error message: " + responseJson.optString("msg"));
            if (retCode == 0) {
                taskCompletion.setResult(null);
                PushBiUtil.reportExit(context, "push.subscribe", appId, 0);
                return;
            }
            //失败处理
            reportFailure(context, appId, mapTopicError(retCode), taskCompletion);
        } catch (JSONException e) {
            HMSLog.e("TopicSubscribe", "Has JSONException.");
            reportFailure(context, appId, ErrorEnum.ERROR_TOPIC_SEND, taskCompletion);
        } catch (Exception e) {
            HMSLog.e("TopicSubscribe", "Exception occur.");
            reportFailure(context, appId, ErrorEnum.ERROR_TOPIC_SEND, taskCompletion);
        }
    }

    /**
     * Codes 1 to 4 and 7 map to their own errors. For example, 7 gives
     * ERROR_STORAGE_LOCATION_EMPTY and 5 gives ERROR_PUSH_SERVER.
     */
    public static ErrorEnum mapTopicError(int retCode) {
        if (retCode == 1) {
            return ErrorEnum.ERROR_ARGUMENTS_INVALID;
        }
        if (retCode == 2) {
            return ErrorEnum.ERROR_TOKEN_DECRYPT;
        }
        if (retCode == 3) {
            return ErrorEnum.ERROR_TOKENSIGN_VALID;
        }
        if (retCode != 4) {
            return retCode != 7 ? ErrorEnum.ERROR_PUSH_SERVER : ErrorEnum.ERROR_STORAGE_LOCATION_EMPTY;
        }
        return ErrorEnum.ERROR_TOPIC_EXCEED;
    }

    /**
     * The exception comes from errorEnum.toApiException and the BI code from
     * errorEnum.getExternalCode, so the task and the report carry the same error.
     */
    public static void reportFailure(Context context, String appId, ErrorEnum errorEnum, TaskCompletion<Void> taskCompletion) {
        //调用任务回调函数并写Bi
        taskCompletion.setException(errorEnum.toApiException());
        PushBiUtil.reportExit(context, "push.subscribe", appId, errorEnum.getExternalCode());
    }
}
