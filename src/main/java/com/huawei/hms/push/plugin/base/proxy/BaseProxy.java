/*
 * Implements the push proxy contract shared by concrete proxies. getToken, deleteToken and
 * deleteAllToken check the network first, keep SubscriptionStore and the cached tokens in step,
 * and hand the third-party part to the abstract doGetToken and doDeleteToken hooks. Topic
 * subscribe and unsubscribe return a Task that TopicSubscribe completes, or that reportFailure has
 * already failed when there is no network. turnOn and turnOff return an already-completed task,
 * and getPlatform describes the device as JSON with the hardware field supplied by the subclass.
 */
package com.huawei.hms.push.plugin.base.proxy;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.plugin.PushProxy;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.plugin.base.BaseFun;
import com.huawei.hms.push.plugin.base.SubscriptionStore;
import com.huawei.hms.push.plugin.base.TopicSubscribe;
import com.huawei.hms.push.plugin.base.utils.CommFun;
import com.huawei.hms.push.plugin.base.utils.ProxyUtil;
import com.huawei.hms.push.utils.PluginUtil;
import com.huawei.hms.push.utils.PushBiUtil;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.NetWorkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Task;
import unnamed.TaskCompletionSource;

public abstract class BaseProxy implements PushProxy {
    @Override
    public JSONObject getPlatform() {
        // On SDK 30 this yields {"hardware": getHardware(), "model": Build.MODEL, "os": "android",
        // "os_version": "30"}; if any put throws JSONException the method returns null, so callers
        // must handle null.
        try {
            JSONObject platform = new JSONObject();

            platform.put("hardware", getHardware());
            platform.put("model", Build.MODEL);
            platform.put("os", "android");
            platform.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            return platform;
        } catch (JSONException e) {
            HMSLog.e("BaseProxy", "Json Exception occurred.");
        }
        return null;
    }

    public static boolean isProxyInitEnabled(Context context) {
        // Reads this boolean flag from the app's own manifest meta-data; a missing key or failed
        // lookup gives false.
        return CommFun.getBoolMeta(context, "push_kit_proxy_init_enabled");
    }

    @Override
    public Task<Void> turnOn(Context context, String appId) {
        // Completes successfully without touching any state.
        return completedTask();
    }

    @Override
    public Task<Void> turnOff(Context context, String appId) {
        return completedTask();
    }

    @Override
    public void getToken(Context context, String packageName, String appId) throws ApiException {
        // A network type of 0 is treated as no connection; the check runs first so nothing is
        // recorded or requested while offline.
        if (NetWorkUtil.getNetworkType(context) == 0) {
            HMSLog.e("BaseProxy", "no network, get token failed");
            throw ErrorEnum.ERROR_NO_NETWORK.toApiException();
        }
        // The id returned here is not used by this method.
        HmsInstanceId.getInstance(context).getId();
        PluginUtil.onAppOpened(context, null, null, BaseFun.buildSegmentation(context));
        // An empty package name falls back to the calling app's package, so the store key is never
        // empty.
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }

        // Records the package with state 0 before the third-party request;
        // ProxyUtil.notifyExistingTokens later records 1 once a cached token is delivered.
        SubscriptionStore.getInstance(context).record(packageName, 0);

        // call third
        doGetToken(context);
    }

    @Override
    public void deleteAllToken(Context context) throws ApiException {
        // Returns early when no register id sign is stored, so no network is needed and nothing
        // is cancelled.
        if (SubscriptionStore.getInstance(context).hasNoRegisterSign()) {
            HMSLog.i("BaseProxy", "No third token, return.");
            return;
        }

        // The network is checked only after the early return, so a call with nothing registered
        // succeeds offline.
        if (NetWorkUtil.getNetworkType(context) == 0) {
            HMSLog.e("BaseProxy", "no network, delete all token failed");
            throw ErrorEnum.ERROR_NO_NETWORK.toApiException();
        }

        // A failure in the subclass deletion is logged and swallowed so that the cloud cancel and
        // the cache clearing still run.
        try {
            doDeleteToken(context);
        } catch (ApiException e) {
            // record third exception and continue.
            HMSLog.e("BaseProxy", "Delete third token has an exception, msg: " + e.getMessage());
        }

        // The cancel may throw ApiException to the caller, but the finally block still wipes all
        // token caches and the store, so local state ends up cleared either way.
        try {
            ProxyUtil.asyncCallTokenCancel(context, null);
        } finally {
            // clear cache token
            BaseUtils.deleteAllTokenCache(context);
            SubscriptionStore.getInstance(context).clear();
        }
    }

    @Override
    public void deleteToken(Context context, String packageName, String appId) throws ApiException {
        if (NetWorkUtil.getNetworkType(context) == 0) {
            HMSLog.e("BaseProxy", "no network, delete token failed");
            throw ErrorEnum.ERROR_NO_NETWORK.toApiException();
        }

        // An empty package name means delete everything; deleteAllToken then repeats its own
        // network check.
        if (TextUtils.isEmpty(packageName)) {
            deleteAllToken(context);
            return;
        }

        // Only packages that the store knows about can be deleted; any other package gets
        // ERROR_NO_TOKEN before a request is made.
        if (!SubscriptionStore.getInstance(context).containsKey(packageName)) {
            throw ErrorEnum.ERROR_NO_TOKEN.toApiException();
        }

        // As in deleteAllToken, this package's store key, cached token and its "token_sign|" +
        // package cache entry are removed even if the cancel throws.
        try {
            ProxyUtil.asyncCallTokenCancel(context, packageName);
        } finally {
            SubscriptionStore.getInstance(context).removeKey(packageName);
            // clear cache token
            BaseUtils.delLocalToken(context, packageName);
            // clear token sign
            BaseUtils.deleteCacheData(context, "token_sign" + "|" + packageName);
        }
    }

    @Override
    public Task<Void> subscribe(Context context, String topic, String appId) {
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        // Offline, the returned task has already failed with ERROR_NO_NETWORK; otherwise
        // TopicSubscribe completes it later with "sub" as the operation.
        if (NetWorkUtil.getNetworkType(context) == 0) {
            HMSLog.e("BaseProxy", "no network, topic subscribe failed");
            reportFailure(context, "push.subscribe", appId, ErrorEnum.ERROR_NO_NETWORK, taskCompletionSource);
            return taskCompletionSource.getTask();
        }
        TopicSubscribe.submitSubscribe(context, topic, "sub", appId, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    @Override
    public Task<Void> unsubscribe(Context context, String topic, String appId) {
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        if (NetWorkUtil.getNetworkType(context) == 0) {
            HMSLog.e("BaseProxy", "no network, topic subscribe failed");
            reportFailure(context, "push.subscribe", appId, ErrorEnum.ERROR_NO_NETWORK, taskCompletionSource);
            return taskCompletionSource.getTask();
        }
        // Same flow as subscribe, but the operation submitted is "un_sub".
        TopicSubscribe.submitSubscribe(context, topic, "un_sub", appId, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * Fails the task with the error's ApiException, then reports the error's external code under
     * the given method name and app id.
     */
    public final void reportFailure(Context context, String method, String appId, ErrorEnum errorEnum, TaskCompletionSource<Void> taskCompletionSource) {
        taskCompletionSource.setException(errorEnum.toApiException());
        PushBiUtil.reportExit(context, method, appId, errorEnum.getExternalCode());
    }

    /**
     * Returns a task already resolved with a null result, so listeners attached to it see success
     * at once.
     */
    public final Task<Void> completedTask() {
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        taskCompletionSource.setResult(null);
        return taskCompletionSource.getTask();
    }

    /**
     * Runs first in deleteAllToken; any ApiException it throws is logged there and does not stop
     * the cleanup.
     */
    public abstract void doDeleteToken(Context context) throws ApiException;

    /**
     * Runs last in getToken, after the package has been recorded in the store.
     */
    public abstract void doGetToken(Context context) throws ApiException;

    /**
     * Supplies the "hardware" value that getPlatform puts into the JSON.
     */
    public abstract String getHardware();
}
