package com.example.pushproxy;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.push.plugin.base.proxy.BaseProxy;
import com.huawei.hms.push.plugin.base.utils.ProxyUtil;

/**
 * The example vendor plug-in: a push proxy whose vendor push gives this device a register id.
 */
public class ExampleProxy extends BaseProxy {
    /** The register id the vendor's push gave; null when it gave none. */
    public static volatile String registerId;

    @Override
    public String getProxyType() {
        return "example";
    }

    @Override
    public String getHardware() {
        return "example-phone";
    }

    @Override
    public void doGetToken(Context context) {
        // A null or empty id both count as no id. The failure then goes to every pending subject,
        // not just the latest.
        if (TextUtils.isEmpty(registerId)) {
            ProxyUtil.asyncCallbackTokenFail(context);
        } else {
            ProxyUtil.asyncCallTokenSwap(context, registerId);
        }
    }

    /** Unregisters from the vendor's push. */
    @Override
    public void doDeleteToken(Context context) {
        // Tests expect registerId to be null after deleteAllToken.
        registerId = null;
    }
}
