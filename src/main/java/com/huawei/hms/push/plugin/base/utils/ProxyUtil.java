/*
 * Coordinates the third-party token lifecycle around SubscriptionStore. asyncCallTokenSwap
 * compares a SHA-256 sign of the new register id with the stored one, cancels and clears
 * everything when the sign has changed, delivers tokens that are still cached, and only then
 * starts a TokenSwap. asyncCallTokenCancel turns the asynchronous TokenCancel into a blocking call
 * that throws ApiException, and asyncCallbackTokenFail reports failure to every pending subject.
 */
package com.huawei.hms.push.plugin.base.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.plugin.base.SubscriptionStore;
import com.huawei.hms.push.plugin.base.TokenCancel;
import com.huawei.hms.push.plugin.base.TokenSwap;
import com.huawei.hms.push.utils.PluginUtil;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.HEX;
import com.huawei.hms.utils.SHA256;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import unnamed.TaskCompletionSource;
import unnamed.Tasks;

public abstract class ProxyUtil {
    public static void notifyExistingTokens(Context context, List<String> subjectList) {
        // An explicit iterator lets entries be removed during the loop; the caller's list is
        // changed in place and afterwards holds only the subjects that still have no token.
        for (Iterator<String> it = subjectList.iterator(); it.hasNext(); ) {
            String subject = it.next();
            String existingToken;
            // The app's own package is looked up with a null key, and every other subject under
            // its own name.
            if (TextUtils.equals(subject, context.getPackageName())) {
                existingToken = BaseUtils.getLocalToken(context, null);
            } else {
                existingToken = BaseUtils.getLocalToken(context, subject);
            }
            if (!TextUtils.isEmpty(existingToken)) {
                // exist, directly onNewToken
                HMSLog.i("ProxyUtil", subject + " 's token already exist,directly call onNewToken,no need swap.");
                PluginUtil.onNewToken(context, existingToken, subject, ErrorEnum.SUCCESS);
                SubscriptionStore.getInstance(context).record(subject, 1);
                it.remove();
            }
        }
    }

    /**
     * Blocks until TokenCancel completes the task; a null appId, as passed by deleteAllToken, is
     * handed through unchanged.
     */
    public static void asyncCallTokenCancel(Context context, String appId) throws ApiException {
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        TokenCancel.cancel(context, appId, taskCompletionSource);
        try {
            Tasks.await(taskCompletionSource.getTask());
        } catch (Exception e) {
            HMSLog.e("ProxyUtil", "Execution Exception, " + e.getMessage());
            // An ApiException cause is rethrown unchanged so callers see the original error; any
            // other failure, interruption included, becomes ERROR_INTERNAL_ERROR.
            if (e.getCause() instanceof ApiException) {
                throw (ApiException) e.getCause();
            } else {
                throw ErrorEnum.ERROR_INTERNAL_ERROR.toApiException();
            }
        }
    }

    public static void asyncCallTokenSwap(Context context, String registerId) {
        if (TextUtils.isEmpty(registerId)) {
            HMSLog.e("ProxyUtil", "The register id is empty, return.");
            return;
        }

        String lastTokenSign = SubscriptionStore.getInstance(context).getRegisterSign();
        // The sign is the hex string of the SHA-256 digest of the id's UTF-8 bytes, 64 characters
        // for the 32 digest bytes.
        String tokenSign = HEX.encodeHexString(SHA256.digest(registerId.getBytes(Charset.forName("UTF-8"))), false);

        // token changed, clear cloud token and local token cache.
        if (!TextUtils.isEmpty(lastTokenSign) && !TextUtils.equals(lastTokenSign, tokenSign) && CommFun.tokenSignValid(context, "")) {
            try {
                // token changed, cancel token from cloud for all apps.
                HMSLog.i("ProxyUtil", "token changed, clear last first.");
                ProxyUtil.asyncCallTokenCancel(context, null);
            } catch (ApiException e) {
                // A cancel failure is only logged; the caches are still cleared and every subject
                // is reset to pending.
                HMSLog.e("ProxyUtil", "Async call token cancel request exception.");
            }

            // clear cache token
            BaseUtils.deleteAllTokenCache(context);
            SubscriptionStore.getInstance(context).resetAllToPending();
        }

        // Saved before comparing, so the next call compares against this id's sign.
        SubscriptionStore.getInstance(context).saveRegisterSign(tokenSign);

        // When the sign is unchanged, pending subjects that still have a cached token are answered
        // directly: if two subjects are pending and both are cached, the list empties and no swap
        // is sent. A changed or first sign always goes on to TokenSwap.
        if (TextUtils.equals(lastTokenSign, tokenSign)) {
            List<String> subjectList = SubscriptionStore.getInstance(context).getPendingSubjects();
            // for those subject, token still exist, execute onNewToken again.
            ProxyUtil.notifyExistingTokens(context, subjectList);

            if (subjectList.isEmpty()) {
                HMSLog.i("ProxyUtil", "After directly call onNewToken, subject id array empty, return.");
                return;
            }
        }

        // Reached when the sign is new or changed, or when at least one pending subject had no
        // cached token.
        TokenSwap.processResponseAsync(context, registerId);
    }

    public static void asyncCallbackTokenFail(Context context) {
        // Each pending subject receives onNewToken with a null token and
        // ERROR_GET_3RD_PARTY_TOKEN_FAILED; nothing is sent when no subject is pending.
        List<String> subjectList = SubscriptionStore.getInstance(context).getPendingSubjects();
        if (subjectList.isEmpty()) {
            return;
        }

        for (String subject : subjectList) {
            // notify app failure.
            PluginUtil.onNewToken(context, null, subject, ErrorEnum.ERROR_GET_3RD_PARTY_TOKEN_FAILED);
        }
    }
}
