/*
 * Runs the plug-in end to end under Robolectric against a local ProxyServer. host() writes the
 * route URLs and the services config, clears RESULTS, adds a receiver that appends every new-token
 * broadcast to RESULTS, and registers an ExampleProxy with ProxyCenter. The run test changes
 * ExampleProxy.registerId between calls to choose what the vendor side answers. After each
 * getToken it calls await(), so the queued background work and its broadcasts finish before the
 * next step. Topic calls report through tasks, which outcome() reads, while deleteToken throws,
 * and delete() reads that.
 */
package com.example.pushproxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.huawei.hms.aaid.plugin.ProxyCenter;
import com.huawei.hms.aaid.plugin.PushProxy;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.plugin.base.TaskExecutor;
import com.huawei.hms.push.utils.PluginUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ProxyServer;
import unnamed.ServicesConfigLoader;
import unnamed.Task;
import unnamed.Tasks;

/**
 * The library's example, doing the host's part under Robolectric: it starts the stand-in proxy
 * server, points the routes and the services config at it, registers ExampleProxy with
 * ProxyCenter, calls the jobs as the push SDK would and prints each result that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Every onNewToken result the app has received. */
    public static final List<Intent> RESULTS = new CopyOnWriteArrayList<>();

    /** The app's services config, with its region. */
    public static JSONObject config(Context context) throws Exception {
        // package_name comes from the running context, so it names the app the results are
        // broadcast to; removing app_id from this block makes getToken report
        // ERROR_INVALID_PARAMETERS.
        JSONObject client = new JSONObject().put("project_id", "388421841221").put("app_id", "104420379")
            .put("package_name", context.getPackageName());
        // The country code comes from this region when none is stored in the proxy settings;
        // without it, getToken reports ERROR_STORAGE_LOCATION_EMPTY.
        return new JSONObject().put("client", client).put("region", "DE");
    }

    /** Points the routes and the services config at the server and registers the plug-in. */
    public static PushProxy host(Context context, String serverUrl, JSONObject config) throws Exception {
        // The TOKEN and TOPIC routes both point at the same server; commit() writes synchronously,
        // so the URLs are stored before any request runs on the worker thread.
        context.getSharedPreferences("routes", Context.MODE_PRIVATE).edit()
            .putString("com.huawei.hms.push.proxy/TOKEN", serverUrl)
            .putString("com.huawei.hms.push.proxy/TOPIC", serverUrl).commit();
        writeConfig(context, config);
        // RESULTS is static and shared by every test that calls host, so it is emptied here; tests
        // that index it from zero rely on that.
        RESULTS.clear();
        // The receiver is not exported, so only broadcasts sent inside the app reach it; it
        // records each result, then prints its subject, token and error extras.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RESULTS.add(intent);
                System.out.println("  onNewToken subject=" + intent.getStringExtra("subject_id") + " token="
                    + intent.getStringExtra("token") + " " + intent.getStringExtra("error"));
            }
        }, new IntentFilter(PluginUtil.ACTION_NEW_TOKEN), Context.RECEIVER_NOT_EXPORTED);
        ExampleProxy proxy = new ExampleProxy();
        ProxyCenter.register(proxy);
        return proxy;
    }

    /**
     * Overwrites the whole config file as UTF-8 JSON in the app's files directory; tests call it
     * again to swap in a config with a field removed.
     */
    public static void writeConfig(Context context, JSONObject config) throws Exception {
        File file = new File(context.getFilesDir(), ServicesConfigLoader.FILE_NAME);
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the background work given so far, then delivers its results to the app. */
    public static void await() throws InterruptedException {
        // TaskExecutor has one worker that runs tasks in order, so this countdown runs only after
        // every task queued before it; the wait gives up after ten seconds.
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Runs what is queued on the main looper, which is where Robolectric delivers the
        // broadcasts to the receiver registered in host.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a proxy call's task or exception came back with. */
    private static String outcome(Task<Void> task) {
        // A failed task throws with the ApiException as its cause, and that message is the error's
        // name, so this returns for example ERROR_ARGUMENTS_INVALID.
        try {
            Tasks.await(task);
            return "success";
        } catch (Exception e) {
            return e.getCause().getMessage();
        }
    }

    /**
     * deleteToken works synchronously and throws on failure; for a package that was never
     * recorded, this returns ERROR_NO_TOKEN.
     */
    private static String delete(PushProxy proxy, Context context, String packageName) {
        try {
            proxy.deleteToken(context, packageName, null);
            return "success";
        } catch (ApiException e) {
            return e.getMessage();
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProxyServer server = ProxyServer.start();
        PushProxy proxy = host(context, server.url(), config(context));
        String appId = "104420379";

        System.out.println("get a token for the app, then for the subject com.example.news");
        ExampleProxy.registerId = "vendor-register-id-1";
        // A null package asks for the app's own token; the register id set just before makes
        // doGetToken start the swap.
        proxy.getToken(context, null, appId);
        await();
        proxy.getToken(context, "com.example.news", appId);
        await();

        System.out.println("the same register id again: the app's token comes from the cache");
        // The register id is unchanged, so the app's token comes back from the local cache.
        proxy.getToken(context, null, appId);
        await();

        System.out.println("a new register id: old tokens cancelled, every subject gets a new one");
        ExampleProxy.registerId = "vendor-register-id-2";
        // The new register id cancels the old tokens and sets every subject back to pending, so
        // both recorded subjects get new tokens from this one call.
        proxy.getToken(context, null, appId);
        await();

        System.out.println("no register id from the vendor: the pending subject fails");
        ExampleProxy.registerId = null;
        // With no register id, doGetToken reports failure, and every subject still pending fails;
        // here that is only com.example.weather.
        proxy.getToken(context, "com.example.weather", appId);
        await();

        System.out.println("delete the token of com.example.news, then of a package never recorded");
        System.out.println("  deleteToken com.example.news: " + delete(proxy, context, "com.example.news"));
        System.out.println("  deleteToken com.example.never: " + delete(proxy, context, "com.example.never"));

        System.out.println("subscribe and unsubscribe the topic news, then a bad topic");
        System.out.println("  subscribe news: " + outcome(proxy.subscribe(context, "news", appId)));
        System.out.println("  unsubscribe news: " + outcome(proxy.unsubscribe(context, "news", appId)));
        System.out.println("  subscribe \"bad topic!\": " + outcome(proxy.subscribe(context, "bad topic!", appId)));

        System.out.println("delete all tokens");
        // deleteAllToken also calls ExampleProxy.doDeleteToken, which sets registerId to null; the
        // next line prints that.
        proxy.deleteAllToken(context);
        System.out.println("  deleteAllToken: success, the vendor's register id is now " + ExampleProxy.registerId);
        server.stop();
    }
}
