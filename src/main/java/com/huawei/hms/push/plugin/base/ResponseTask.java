/*
 * Runs on the TaskExecutor worker once the vendor has given a register id. It resolves the apply
 * URL, builds one request for every subject still pending in SubscriptionStore, posts it and
 * passes the answer to TokenSwap.handleTokenResponse.
 */
package com.huawei.hms.push.plugin.base;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.push.utils.PluginUtil;
import com.huawei.hms.support.log.HMSLog;

/**
 * Token申请任务: applies for the tokens of every pending subject, with the register id as the
 * delegate token.
 */
public final class ResponseTask implements Runnable {
    public final Context context;
    public final String registerId;

    public ResponseTask(Context context, String registerId) {
        this.context = context;
        this.registerId = registerId;
    }

    /**
     * URL and response failures are reported inside TokenSwap.
     */
    @Override
    public void run() {
        String url = TokenSwap.getApplyUrl(this.context);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String body = TokenSwap.createTokenRequest(this.context, this.registerId,
            SubscriptionStore.getInstance(this.context).getPendingSubjects());
        if (TextUtils.isEmpty(body)) {
            // When no body can be built, there is a single result with no subject rather than one
            // result for each pending subject.
            PluginUtil.onNewToken(this.context, null, null, ErrorEnum.ERROR_BUILD_CONTENT_ERROR);
        } else {
            HMSLog.i("TokenSwap", "Posting token request to server...");
            // This post blocks on the worker thread; an empty answer is passed on as well, and
            // handleTokenResponse reports it as ERROR_PUSH_SERVER.
            String response = BaseUtils.sendPostRequest(this.context, url, body, null);
            TokenSwap.handleTokenResponse(this.context, response);
        }
    }
}
