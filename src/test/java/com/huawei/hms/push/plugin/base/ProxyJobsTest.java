/*
 * Tests the token jobs end to end. Each test starts a fresh ProxyServer, hosts ExampleProxy
 * through Example.host and sets a register id, so getToken runs the vendor swap and the server
 * call and comes back as broadcasts collected in Example.RESULTS. Assertions check the results'
 * extras, what the server still holds, and the local token, sign and SubscriptionStore records.
 * Stopping the server or dropping the network shows which paths need neither.
 */
package com.huawei.hms.push.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.example.pushproxy.Example;
import com.example.pushproxy.ExampleProxy;
import com.huawei.hms.aaid.constant.ErrorEnum;
import com.huawei.hms.aaid.plugin.PushProxy;
import com.huawei.hms.aaid.utils.BaseUtils;
import com.huawei.hms.common.ApiException;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ProxyServer;
import unnamed.Task;
import unnamed.Tasks;

/**
 * The token swap from getToken to onNewToken, deleting tokens and topics, through
 * ExampleProxy and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ProxyServer server;
    private PushProxy proxy;

    @Before
    public void setUp() throws Exception {
        server = ProxyServer.start();
        proxy = Example.host(context, server.url(), Example.config(context));
        // Every test starts with a register id, so doGetToken swaps instead of failing, unless a
        // test clears it.
        ExampleProxy.registerId = "register-1";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns only the results this call broadcast: the size before the call marks where they
     * begin, and await lets the worker and the main looper finish first.
     */
    private List<Intent> getToken(String subject) throws Exception {
        int before = Example.RESULTS.size();
        proxy.getToken(context, subject, "app");
        Example.await();
        return Example.RESULTS.subList(before, Example.RESULTS.size());
    }

    /**
     * Takes the first result's token; it throws if the call broadcast nothing.
     */
    private String tokenOf(String subject) throws Exception {
        return getToken(subject).get(0).getStringExtra("token");
    }

    /**
     * Topic calls report through the task: Tasks.await wraps the ApiException in an
     * ExecutionException, whose status code is compared with the error's external code.
     */
    private static void assertFails(ErrorEnum error, Task<Void> task) throws InterruptedException {
        ExecutionException e = assertThrows(ExecutionException.class, () -> Tasks.await(task));
        assertEquals(error.getExternalCode(), ((ApiException) e.getCause()).getStatusCode());
    }

    private void assertThrowsError(ErrorEnum error, ThrowingRunnable call) {
        assertEquals(error.getExternalCode(), assertThrows(ApiException.class, call).getStatusCode());
    }

    /**
     * With no active network info, the calls that follow see no network, as the tests using this
     * assert.
     */
    private void noNetwork() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void assertResult(ErrorEnum error, String subject, Intent result) {
        assertEquals(error.name(), result.getStringExtra("error"));
        assertEquals(subject, result.getStringExtra("subject_id"));
    }

    @Test
    public void getTokenDeliversEachSubjectItsOwnServerToken() throws Exception {
        Intent own = getToken(null).get(0);
        Intent news = getToken("com.example.news").get(0);

        // A swap reports the app's own token under the empty subject id.
        assertResult(ErrorEnum.SUCCESS, "", own);
        assertResult(ErrorEnum.SUCCESS, "com.example.news", news);
        assertNotEquals(own.getStringExtra("token"), news.getStringExtra("token"));
        assertTrue(server.holds(own.getStringExtra("token")) && server.holds(news.getStringExtra("token")));
        // Each sign is cached under token_sign| plus the subject, so the key of the app's own sign
        // has nothing after the bar.
        assertFalse(BaseUtils.getCacheData(context, "token_sign|", true).isEmpty());
        assertFalse(BaseUtils.getCacheData(context, "token_sign|com.example.news", true).isEmpty());
        SubscriptionStore store = SubscriptionStore.getInstance(context);
        assertTrue(store.containsKey(context.getPackageName()) && store.containsKey("com.example.news"));
        assertTrue(store.getPendingSubjects().isEmpty());
    }

    @Test
    public void sameRegisterIdAnswersFromTheCacheWithoutTheServer() throws Exception {
        String token = tokenOf(null);
        // With the server gone, a second answer can come only from the local cache.
        server.stop();

        List<Intent> again = getToken(null);

        assertEquals(1, again.size());
        // Unlike the swap, the cache answer names the app's package as the subject.
        assertResult(ErrorEnum.SUCCESS, context.getPackageName(), again.get(0));
        assertEquals(token, again.get(0).getStringExtra("token"));
    }

    @Test
    public void newRegisterIdCancelsOldTokensAndReissuesEverySubject() throws Exception {
        String own = tokenOf(null);
        String news = tokenOf("com.example.news");
        ExampleProxy.registerId = "register-2";

        List<Intent> renewed = getToken(null);

        assertFalse(server.holds(own) || server.holds(news));
        // Asking only for the app's token reissues both subjects in one swap, since every subject
        // was set back to pending.
        assertEquals(2, renewed.size());
        for (Intent result : renewed) {
            assertEquals(ErrorEnum.SUCCESS.name(), result.getStringExtra("error"));
            assertTrue(server.holds(result.getStringExtra("token")));
        }
    }

    @Test
    public void noRegisterIdFailsEveryPendingSubject() throws Exception {
        ExampleProxy.registerId = null;
        // This first call fails as well but leaves the app's subject pending, so the next call
        // fails both subjects: two results.
        getToken(null);

        List<Intent> failed = getToken("com.example.news");

        assertEquals(2, failed.size());
        for (Intent result : failed) {
            assertEquals(ErrorEnum.ERROR_GET_3RD_PARTY_TOKEN_FAILED.name(), result.getStringExtra("error"));
        }
    }

    @Test
    public void noNetworkMakesGetTokenThrow() {
        noNetwork();
        // getToken throws the missing network itself rather than broadcasting it.
        assertThrowsError(ErrorEnum.ERROR_NO_NETWORK, () -> proxy.getToken(context, null, "app"));
    }

    @Test
    public void configMistakesReachTheApp() throws Exception {
        JSONObject config = Example.config(context);
        config.remove("region");
        Example.writeConfig(context, config);
        // Without a region, the result carries a null subject, while a missing app_id below still
        // reports the app's empty subject id.
        assertResult(ErrorEnum.ERROR_STORAGE_LOCATION_EMPTY, null, getToken(null).get(0));

        config = Example.config(context);
        config.getJSONObject("client").remove("app_id");
        Example.writeConfig(context, config);
        assertResult(ErrorEnum.ERROR_INVALID_PARAMETERS, "", getToken(null).get(0));
    }

    @Test
    public void tokenAnswersAreReadEntryByEntry() throws Exception {
        // An empty answer and one without tokens each give a single ERROR_PUSH_SERVER with no
        // subject.
        TokenSwap.handleTokenResponse(context, "");
        TokenSwap.handleTokenResponse(context, "{}");
        // Entries are read one by one: ret 6 for a gives ERROR_NOT_ALLOW_CROSS_APPLY, b with no
        // token gives ERROR_PUSH_SERVER, and the non-object 1 gives ERROR_PUSH_SERVER with no
        // subject, five results in all.
        TokenSwap.handleTokenResponse(context, "{\"tokens\":[{\"ret\":6,\"subject_id\":\"a\"},{\"subject_id\":\"b\"},1]}");
        // handleTokenResponse ran on this thread, but await is still needed so the main looper
        // delivers the broadcasts.
        Example.await();

        ErrorEnum[] errors = {ErrorEnum.ERROR_PUSH_SERVER, ErrorEnum.ERROR_PUSH_SERVER,
            ErrorEnum.ERROR_NOT_ALLOW_CROSS_APPLY, ErrorEnum.ERROR_PUSH_SERVER, ErrorEnum.ERROR_PUSH_SERVER};
        String[] subjects = {null, null, "a", "b", null};
        assertEquals(errors.length, Example.RESULTS.size());
        for (int i = 0; i < errors.length; i++) {
            assertResult(errors[i], subjects[i], Example.RESULTS.get(i));
        }
    }

    @Test
    public void deleteTokenCancelsOnePackageAtTheServerAndHere() throws Exception {
        String own = tokenOf(null);
        String news = tokenOf("com.example.news");

        // deleteToken finishes before it returns, so the checks below already see the changed
        // server and local state.
        proxy.deleteToken(context, "com.example.news", "app");

        assertFalse(server.holds(news));
        assertTrue(server.holds(own));
        assertEquals("", BaseUtils.getLocalToken(context, "com.example.news"));
        assertEquals("", BaseUtils.getCacheData(context, "token_sign|com.example.news", true));
        assertFalse(SubscriptionStore.getInstance(context).containsKey("com.example.news"));
    }

    @Test
    public void deleteTokenMistakes() throws Exception {
        assertThrowsError(ErrorEnum.ERROR_NO_TOKEN, () -> proxy.deleteToken(context, "com.example.never", "app"));

        // A cancel the server can't answer still reaches the caller, and the local record goes.
        tokenOf("com.example.news");
        server.stop();
        assertThrowsError(ErrorEnum.ERROR_PUSH_SERVER, () -> proxy.deleteToken(context, "com.example.news", "app"));
        assertFalse(SubscriptionStore.getInstance(context).containsKey("com.example.news"));
    }

    @Test
    public void deleteAllTokenCancelsEveryTokenAndClearsTheStore() throws Exception {
        String own = tokenOf(null);
        String news = tokenOf("com.example.news");

        proxy.deleteAllToken(context);

        // deleteAllToken also calls the plug-in's doDeleteToken, which clears the register id.
        assertNull(ExampleProxy.registerId);
        assertFalse(server.holds(own) || server.holds(news));
        assertEquals("", BaseUtils.getLocalToken(context, null));
        SubscriptionStore store = SubscriptionStore.getInstance(context);
        assertTrue(store.hasNoRegisterSign() && !store.containsKey(context.getPackageName()));

        // With nothing stored, an empty package deletes all and returns without asking the server.
        server.stop();
        proxy.deleteToken(context, "", "app");
    }

    @Test
    public void subscribeAndUnsubscribeATopic() throws Exception {
        String own = tokenOf(null);

        assertNull(Tasks.await(proxy.subscribe(context, "news", "app")));
        assertTrue(server.holdsTopic(own, "news"));
        assertNull(Tasks.await(proxy.unsubscribe(context, "news", "app")));
        assertFalse(server.holdsTopic(own, "news"));
    }

    @Test
    public void topicMistakes() throws Exception {
        // Before any token exists, no token sign is stored, so subscribing fails first with
        // ERROR_NO_TOKENSIGN.
        assertFails(ErrorEnum.ERROR_NO_TOKENSIGN, proxy.subscribe(context, "news", "app"));

        tokenOf(null);
        assertFails(ErrorEnum.ERROR_ARGUMENTS_INVALID, proxy.subscribe(context, "bad topic!", "app"));
        // Fills the server's topic limit with distinct topics, so the next new topic exceeds it.
        for (int i = 0; i < ProxyServer.TOPIC_LIMIT; i++) {
            Tasks.await(proxy.subscribe(context, "topic" + i, "app"));
        }
        assertFails(ErrorEnum.ERROR_TOPIC_EXCEED, proxy.subscribe(context, "news", "app"));

        noNetwork();
        // Unlike getToken, a topic call reports the missing network through its task rather than
        // throwing.
        assertFails(ErrorEnum.ERROR_NO_NETWORK, proxy.unsubscribe(context, "topic0", "app"));
    }
}
