/*
 * Static helpers for the push proxies: device and package checks, reading values from the app's
 * manifest meta-data, resolving settings and a country code, and validating a cached token sign.
 * getSetting prefers secure data stored in ProxySettingsSp and falls back to meta-data, while
 * getCountryCode prefers a stored value and falls back to the services config "region".
 * tokenSignValid accepts a cached sign only when it is non-empty and consists solely of printable
 * ASCII, CR or LF.
 */
package com.huawei.hms.push.plugin.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.android.HwBuildEx;
import com.huawei.hms.push.plugin.base.prefs.ProxySettingsSp;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.HMSPackageManager;
import com.huawei.hms.utils.PackageManagerHelper;

import unnamed.ServicesConfigLoader;

public class CommFun {
    /**
     * Printable means the ASCII characters from space (0x20) to tilde (0x7E); CR and LF are
     * allowed in addition.
     */
    private static final char CODE_NEW_LINE = '\n';
    private static final char CODE_NEW_ENTER = '\r';
    private static final char MIN_ASCII_VAL_CAN_PRINT = ' ';
    private static final char MAX_ASCII_VAL_CAN_PRINT = '~';

    public static boolean isHwPhone() {
        // Any non-zero value of this system property counts as a match; the default of 0 applies
        // when the property is absent.
        return HwBuildEx.getSystemPropertiesInt("ro.build.hw_emui_api_level", 0) != 0;
    }

    public static boolean hasPkgInstall(Context context, String packageName) {
        // Stays null when the lookup throws NameNotFoundException, which becomes a false result.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            HMSLog.i("CommFun", packageName + " is installed");
        } catch (PackageManager.NameNotFoundException e) {
            HMSLog.e("CommFun", packageName + " is not installed ");
        }

        return packageInfo != null;
    }

    public static boolean getBoolMeta(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns a value only when this app's meta-data exists and contains the key; missing
            // meta-data, a missing key and a failed lookup all give false.
            if (info.metaData != null) {
                if (info.metaData.containsKey(key)) {
                    return info.metaData.getBoolean(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            HMSLog.i("CommFun", "application not exists");
            return false;
        }
        HMSLog.i("CommFun", "meta-data not exists");
        return false;
    }

    public static String getMeta(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                if (info.metaData.containsKey(key)) {
                    // Any value type is turned into text with String.valueOf, so an integer 5
                    // becomes "5"; absent values give null.
                    return String.valueOf(info.metaData.get(key));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            HMSLog.i("CommFun", "application not exists");
            return null;
        }
        HMSLog.i("CommFun", "meta-data not exists");
        return null;
    }

    public static String getSetting(Context context, boolean isReverse, String key) {
        // Stored secure data wins; the manifest meta-data is read only when it is empty.
        String metaValue = ProxySettingsSp.getInstance(context).getSecureData(key);

        if (TextUtils.isEmpty(metaValue)) {
            metaValue = CommFun.getMeta(context, key);
            // With isReverse, the first character of the meta-data value is dropped, so "x123"
            // becomes "123"; a value taken from the stored settings is never trimmed.
            if (isReverse && !TextUtils.isEmpty(metaValue)) {
                metaValue = metaValue.substring(1);
            }
        }

        return metaValue;
    }

    public static boolean isPrintableString(CharSequence sequence) {
        // Stops at the first non-printable character; an empty sequence has nothing to reject and
        // counts as printable.
        int length = sequence.length();
        for (int i = 0; i < length; i++) {
            if (!isPrintableChar(sequence.charAt(i))) {
                HMSLog.i("CommFun", "garbled characters exist.");
                return false;
            }
        }
        return true;
    }

    public static boolean isPrintableChar(char input) {
        return (MIN_ASCII_VAL_CAN_PRINT <= input && input <= MAX_ASCII_VAL_CAN_PRINT) || (input == CODE_NEW_ENTER) || (input == CODE_NEW_LINE);
    }

    public static String getCountryCode(Context context, String key) {
        // A value stored under key overrides the global "region" config.
        String countryCode = ProxySettingsSp.getInstance(context).get(key);
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = ServicesConfigLoader.load(context).getString("region");
        }
        HMSLog.i("CommFun", "country code:" + countryCode);

        return countryCode;
    }

    public static boolean tokenSignValid(Context context, String packageName) {
        // Reads the cached sign under "token_sign|" + packageName, the same key that
        // BaseProxy.deleteToken clears; an empty packageName gives the key "token_sign|".
        String localTokenSign = BaseUtils.getCacheData(context, "token_sign" + "|" + packageName, true);
        if (TextUtils.isEmpty(localTokenSign) || !isPrintableString(localTokenSign)) {
            HMSLog.i("CommFun", "tokenSign is invalid.");
            return false;
        } else {
            HMSLog.i("CommFun", "tokenSign is valid.");
            return true;
        }
    }

    public static String getAppVersionName(Context context, String packageName) {
        return new PackageManagerHelper(context).getPackageVersionName(packageName);
    }

    public static String getHmsVersionName(Context context) {
        // The numeric version code is turned into text, so a code of 60000000 becomes "60000000".
        return String.valueOf(HMSPackageManager.getInstance(context).getHmsVersionCode());
    }

}
