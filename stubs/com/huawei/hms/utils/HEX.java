package com.huawei.hms.utils;

/**
 * Stand-in for the push SDK's hex helper.
 */
public final class HEX {
    public static String encodeHexString(byte[] bytes, boolean lowerCase) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(lowerCase ? "%02x" : "%02X", b));
        }
        return hex.toString();
    }
}
