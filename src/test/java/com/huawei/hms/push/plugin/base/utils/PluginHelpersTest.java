/*
 * Checks, without a server, the proxy calls that need none and the CommFun helpers a plug-in uses:
 * manifest meta-data, stored settings, the config's country code, installed packages, device
 * properties and token signs. setUp installs one Bundle as the app's meta-data, so each test adds
 * entries to it and sees them read back.
 */
package com.huawei.hms.push.plugin.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.example.pushproxy.Example;
import com.example.pushproxy.ExampleProxy;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.push.plugin.base.prefs.ProxySettingsSp;
import com.huawei.hms.push.plugin.base.proxy.BaseProxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import unnamed.Tasks;

/**
 * The proxy calls that need no server, and the helpers a plug-in uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Bundle metaData = new Bundle();

    @Before
    public void setUp() {
        // The Bundle is assigned by reference, so entries put into metaData later are visible
        // through the package info.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .applicationInfo.metaData = metaData;
    }

    /**
     * Writes one string into the named preferences file with a synchronous commit, so the next
     * read sees it.
     */
    private void store(String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void proxyCallsWithoutServer() throws Exception {
        ExampleProxy proxy = new ExampleProxy();
        // turnOn and turnOff complete with a null result without any server or register id.
        assertNull(Tasks.await(proxy.turnOn(context, "app")));
        assertNull(Tasks.await(proxy.turnOff(context, "app")));

        JSONObject platform = proxy.getPlatform();
        assertEquals("example-phone", platform.getString("hardware"));
        assertEquals(Build.MODEL, platform.getString("model"));
        assertEquals("android", platform.getString("os"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), platform.getString("os_version"));
    }

    @Test
    public void metaDataIsReadOrMissing() {
        // With no meta-data entry, the init flag reads false and a lookup returns null.
        assertFalse(BaseProxy.isProxyInitEnabled(context));
        assertNull(CommFun.getMeta(context, "key"));

        metaData.putBoolean("push_kit_proxy_init_enabled", true);
        metaData.putInt("key", 42);
        assertTrue(BaseProxy.isProxyInitEnabled(context));
        // An int entry is read back in its string form.
        assertEquals("42", CommFun.getMeta(context, "key"));
        assertFalse(CommFun.getBoolMeta(context, "absent"));
    }

    @Test
    public void storedSettingWinsOverMetaData() {
        metaData.putString("key", "xABC");
        // With the flag set, the meta-data value loses its first character, so xABC gives ABC;
        // without the flag, the value comes back whole.
        assertEquals("ABC", CommFun.getSetting(context, true, "key"));
        assertEquals("xABC", CommFun.getSetting(context, false, "key"));

        store(ProxySettingsSp.FILE_NAME, "key", "stored");
        // A value stored in the proxy settings file comes back as is, ahead of the meta-data, even
        // with the flag set.
        assertEquals("stored", CommFun.getSetting(context, true, "key"));
    }

    @Test
    public void storedCountryCodeWinsOverTheConfigRegion() throws Exception {
        Example.writeConfig(context, Example.config(context));
        // With nothing stored, the country code is the config's region.
        assertEquals("DE", CommFun.getCountryCode(context, "country_code"));

        store(ProxySettingsSp.FILE_NAME, "country_code", "FR");
        assertEquals("FR", CommFun.getCountryCode(context, "country_code"));
    }

    @Test
    public void packagesAndDevice() {
        assertTrue(CommFun.hasPkgInstall(context, context.getPackageName()));
        assertFalse(CommFun.hasPkgInstall(context, "com.example.absent"));

        assertFalse(CommFun.isHwPhone());
        // Setting this system property is enough to make isHwPhone return true.
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        assertTrue(CommFun.isHwPhone());
    }

    @Test
    public void tokenSignMustBeStoredAndPrintable() {
        assertFalse(CommFun.tokenSignValid(context, "pkg"));
        // A trailing CR LF still passes, a tab inside the sign fails, and non-ASCII text does not
        // count as printable.
        BaseUtils.saveCacheData(context, "token_sign|pkg", "sign-1\r\n", true);
        assertTrue(CommFun.tokenSignValid(context, "pkg"));
        BaseUtils.saveCacheData(context, "token_sign|pkg", "sign\t1", true);
        assertFalse(CommFun.tokenSignValid(context, "pkg"));
        assertFalse(CommFun.isPrintableString("签名"));
    }
}
