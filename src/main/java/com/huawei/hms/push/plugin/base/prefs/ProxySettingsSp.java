/*
 * Each getInstance wraps the same private preferences file named by FILE_NAME; tests plant
 * settings there, and CommFun reads them ahead of meta-data and config values.
 */
package com.huawei.hms.push.plugin.base.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 代理配置: reads the proxy's own settings file; a missing key gives an empty value.
 */
public final class ProxySettingsSp {
    public static final String FILE_NAME = "push_proxy_settings";

    private final SharedPreferences preferences;

    private ProxySettingsSp(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static ProxySettingsSp getInstance(Context context) {
        return new ProxySettingsSp(context);
    }

    public String get(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Returns the same plain value as get.
     */
    public String getSecureData(String key) {
        return get(key);
    }
}
