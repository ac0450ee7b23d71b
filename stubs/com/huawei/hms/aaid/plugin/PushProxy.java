package com.huawei.hms.aaid.plugin;

import android.content.Context;

import com.huawei.hms.common.ApiException;

import org.json.JSONObject;

import unnamed.Task;

/**
 * Stand-in for the push SDK's proxy interface: the calls the SDK makes on a push-proxy plug-in.
 */
public interface PushProxy {
    String getProxyType();

    JSONObject getPlatform();

    Task<Void> turnOn(Context context, String appId);

    Task<Void> turnOff(Context context, String appId);

    void getToken(Context context, String packageName, String appId) throws ApiException;

    void deleteAllToken(Context context) throws ApiException;

    void deleteToken(Context context, String packageName, String appId) throws ApiException;

    Task<Void> subscribe(Context context, String topic, String appId);

    Task<Void> unsubscribe(Context context, String topic, String appId);
}
