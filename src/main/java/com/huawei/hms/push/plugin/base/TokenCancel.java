package com.huawei.hms.push.plugin.base;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.push.plugin.base.utils.CommFun;
import com.huawei.hms.support.log.HMSLog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TaskCompletionSource;

/**
 * 注销Token: asks the push proxy server to cancel this device's token of one package, or every
 * token of the device when the package is null.
 */
public final class TokenCancel {
    /**
     * The request runs through TaskExecutor; the outcome reaches the caller only through the
     * source.
     */
    public static void cancel(final Context context, final String packageName, final TaskCompletionSource<Void> source) {
        // This returns at once. Errors reach the caller only through the source, so the caller
        // must await its task.
        TaskExecutor.execute(() -> sendCancel(context, packageName, source));
    }

    /**
     * Each return path sets the source exactly once.
     */
    private static void sendCancel(Context context, String packageName, TaskCompletionSource<Void> source) {
        // With no country code, no regional base URL can be looked up, so this is checked first.
        String countryCode = CommFun.getCountryCode(context, "country_code");
        if (TextUtils.isEmpty(countryCode)) {
            HMSLog.w("TokenCancel", "app not config data storage region.");
            source.setException(ErrorEnum.ERROR_STORAGE_LOCATION_EMPTY.toApiException());
            return;
        }
        // The service name and the TOKEN route must match the key the host stored its route under.
        String baseUrl = BaseUtils.getBaseUrl(context, "com.huawei.hms.push.proxy", "TOKEN", null, countryCode);
        if (TextUtils.isEmpty(baseUrl)) {
            source.setException(ErrorEnum.ERROR_FETCH_DOMAIN_FAILED.toApiException());
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("aaid", HmsInstanceId.getInstance(context).getId());
            // As in the apply request, the app's own package is the empty subject id; a null
            // package leaves the subject out, which cancels every token.
            body.put("subject_id", TextUtils.equals(packageName, context.getPackageName()) ? "" : packageName);
            String response = BaseUtils.sendPostRequest(context, baseUrl + "/rest/proxy/v1/cancel", body.toString(), null);
            if (TextUtils.isEmpty(response)) {
                HMSLog.e("TokenCancel", "Https response is empty.");
                source.setException(ErrorEnum.ERROR_PUSH_SERVER.toApiException());
                return;
            }
            // A missing or non-numeric ret gives 256, which counts as a failure and goes through
            // mapErrorCode. A body that is not JSON ends in the catch below.
            int retCode = new JSONObject(response).optInt("ret", 256);
            if (retCode == 0) {
                source.setResult(null);
            } else {
                HMSLog.e("TokenCancel", "Https response body's ret code: " + retCode);
                source.setException(BaseFun.mapErrorCode(retCode).toApiException());
            }
        } catch (JSONException e) {
            HMSLog.e("TokenCancel", "Has JSONException.");
            source.setException(ErrorEnum.ERROR_PUSH_SERVER.toApiException());
        }
    }
}
