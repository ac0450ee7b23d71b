/*
 * Performs one topic subscribe or unsubscribe as a Runnable queued by
 * TopicSubscribe.submitSubscribe. It loads the stored token and token sign, gets the endpoint and
 * body from TopicSubscribe, posts the body, and hands the reply back to TopicSubscribe to complete
 * the callback.
 */
package com.huawei.hms.push.plugin.base;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.support.log.HMSLog;

import unnamed.TaskCompletion;

/**
 * 话题订阅任务
 */
public final class TopicSubscribeTask implements Runnable {
    public final Context context;
    public final String appId;
    public final TaskCompletion callback;
    public final String action;
    public final String topic;

    public TopicSubscribeTask(Context context, String appId, TaskCompletion callback, String action, String topic) {
        this.context = context;
        this.appId = appId;
        this.callback = callback;
        this.action = action;
        this.topic = topic;
    }

    @Override
    public void run() {
        //获取token
        String localToken = BaseUtils.getLocalToken(this.context, null);
        //获取token签名
        String tokenSign = BaseUtils.getCacheData(this.context, "token_sign|", true);
        // Both the token and its cached sign are required. If either is missing, no URL is
        // resolved and nothing is sent.
        if (TextUtils.isEmpty(localToken) || TextUtils.isEmpty(tokenSign)) {
            //token不存在
            HMSLog.w("TopicSubscribe", "token is empty.");
            TopicSubscribe.notifyError(this.context, this.appId, ErrorEnum.ERROR_NO_TOKENSIGN, this.callback);
            return;
        }
        //获取订阅地址
        String url = TopicSubscribe.resolveSubscribeUrl(this.context, this.appId, this.action, this.callback);
        // resolveSubscribeUrl has already reported the failure, so returning quietly keeps the
        // callback from being completed twice.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String body = TopicSubscribe.createSubscribeBody(this.context, this.topic, localToken, tokenSign);
        // The body builder does not report its own failure, so the failure is reported here.
        if (TextUtils.isEmpty(body)) {
            TopicSubscribe.notifyError(this.context, this.appId, ErrorEnum.ERROR_BUILD_CONTENT_ERROR, this.callback);
        } else {
            //发送话题订阅
            HMSLog.i("TopicSubscribe", "Posting topic request to server...");
            // The reply string goes to notifyResponse whether or not it is empty, and
            // notifyResponse treats an empty one as ERROR_TOPIC_SEND.
            String response = BaseUtils.sendPostRequest(this.context, url, body, null);
            //解析response
            TopicSubscribe.notifyResponse(this.context, this.appId, response, this.callback);
        }
    }
}
