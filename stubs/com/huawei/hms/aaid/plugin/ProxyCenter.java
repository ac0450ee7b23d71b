package com.huawei.hms.aaid.plugin;

/**
 * Stand-in for the push SDK's proxy registry: holds the one proxy plug-in the host registered.
 */
public final class ProxyCenter {
    private static volatile PushProxy proxy;

    public static void register(PushProxy pushProxy) {
        proxy = pushProxy;
    }

    public static PushProxy getProxy() {
        return proxy;
    }
}
