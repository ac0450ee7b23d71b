package com.huawei.hms.android;

import java.util.Locale;

/**
 * Stand-in for the push SDK's system helpers: reads android.os.SystemProperties through
 * reflection.
 */
public final class SystemUtils {
    /**
     * The device's region property, else the country of the default locale.
     */
    public static String getLocalCountry() {
        return getSystemProperties("ro.product.locale.region", Locale.getDefault().getCountry());
    }

    public static String getSystemProperties(String key, String defaultValue) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        }
    }
}
