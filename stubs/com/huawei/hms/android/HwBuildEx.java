package com.huawei.hms.android;

/**
 * Stand-in for the push SDK's build helper: reads an int from android.os.SystemProperties, the
 * default when it is unset or not a number.
 */
public final class HwBuildEx {
    public static int getSystemPropertiesInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(SystemUtils.getSystemProperties(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
