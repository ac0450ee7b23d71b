package com.huawei.hms.android;

/**
 * Stand-in for the push SDK's build helper: reads an int from android.os.SystemProperties
 * through reflection.
 */
public final class HwBuildEx {
    public static int getSystemPropertiesInt(String key, int defaultValue) {
        try {
            return (Integer) Class.forName("android.os.SystemProperties")
                .getMethod("getInt", String.class, int.class).invoke(null, key, defaultValue);
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        }
    }
}
