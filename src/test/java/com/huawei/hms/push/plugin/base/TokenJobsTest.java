package com.huawei.hms.push.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ProxyServer;

/**
 * J1-J4: the token swap from getToken to onNewToken, through ExampleProxy and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ProxyServer server;
    private PushProxy proxy;

    @Before
    public void setUp() throws Exception {
        server = ProxyServer.start();
        proxy = Example.host(context, server.url(), Example.config(context));
        ExampleProxy.registerId = "register-1";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Intent> getToken(String subject) throws Exception {
        int before = Example.RESULTS.size();
        proxy.getToken(context, subject, "app");
        Example.await();
        return Example.RESULTS.subList(before, Example.RESULTS.size());
    }

    private static void assertResult(ErrorEnum error, String subject, Intent result) {
        assertEquals(error.name(), result.getStringExtra("error"));
        assertEquals(subject, result.getStringExtra("subject_id"));
    }

    @Test
    public void getTokenDeliversEachSubjectItsOwnServerToken() throws Exception {
        Intent own = getToken(null).get(0);
        Intent news = getToken("com.example.news").get(0);

        assertResult(ErrorEnum.SUCCESS, "", own);
        assertResult(ErrorEnum.SUCCESS, "com.example.news", news);
        assertNotEquals(own.getStringExtra("token"), news.getStringExtra("token"));
        assertTrue(server.holds(own.getStringExtra("token")) && server.holds(news.getStringExtra("token")));
        assertFalse(BaseUtils.getCacheData(context, "token_sign|", true).isEmpty());
        assertFalse(BaseUtils.getCacheData(context, "token_sign|com.example.news", true).isEmpty());
        SubscriptionStore store = SubscriptionStore.getInstance(context);
        assertTrue(store.containsKey(context.getPackageName()) && store.containsKey("com.example.news"));
        assertTrue(store.getPendingSubjects().isEmpty());
    }

    @Test
    public void sameRegisterIdAnswersFromTheCacheWithoutTheServer() throws Exception {
        String token = getToken(null).get(0).getStringExtra("token");
        server.stop();

        List<Intent> again = getToken(null);

        assertEquals(1, again.size());
        assertResult(ErrorEnum.SUCCESS, context.getPackageName(), again.get(0));
        assertEquals(token, again.get(0).getStringExtra("token"));
    }

    @Test
    public void newRegisterIdCancelsOldTokensAndReissuesEverySubject() throws Exception {
        String own = getToken(null).get(0).getStringExtra("token");
        String news = getToken("com.example.news").get(0).getStringExtra("token");
        ExampleProxy.registerId = "register-2";

        List<Intent> renewed = getToken(null);

        assertFalse(server.holds(own) || server.holds(news));
        assertEquals(2, renewed.size());
        for (Intent result : renewed) {
            assertEquals(ErrorEnum.SUCCESS.name(), result.getStringExtra("error"));
            assertTrue(server.holds(result.getStringExtra("token")));
        }
    }

    @Test
    public void noRegisterIdFailsEveryPendingSubject() throws Exception {
        ExampleProxy.registerId = null;
        getToken(null);

        List<Intent> failed = getToken("com.example.news");

        assertEquals(2, failed.size());
        for (Intent result : failed) {
            assertEquals(ErrorEnum.ERROR_GET_3RD_PARTY_TOKEN_FAILED.name(), result.getStringExtra("error"));
        }
    }

    @Test
    public void noNetworkMakesGetTokenThrow() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ApiException e = assertThrows(ApiException.class, () -> proxy.getToken(context, null, "app"));

        assertEquals(ErrorEnum.ERROR_NO_NETWORK.getExternalCode(), e.getStatusCode());
    }

    @Test
    public void configMistakesReachTheApp() throws Exception {
        JSONObject config = Example.config(context);
        config.remove("region");
        Example.writeConfig(context, config);
        assertResult(ErrorEnum.ERROR_STORAGE_LOCATION_EMPTY, null, getToken(null).get(0));

        config = Example.config(context);
        config.getJSONObject("client").remove("app_id");
        Example.writeConfig(context, config);
        assertResult(ErrorEnum.ERROR_INVALID_PARAMETERS, "", getToken(null).get(0));
    }

    @Test
    public void tokenAnswersAreReadEntryByEntry() throws Exception {
        TokenSwap.handleTokenResponse(context, "");
        TokenSwap.handleTokenResponse(context, "{}");
        TokenSwap.handleTokenResponse(context, "{\"tokens\":[{\"ret\":6,\"subject_id\":\"a\"},{\"subject_id\":\"b\"},1]}");
        Example.await();

        ErrorEnum[] errors = {ErrorEnum.ERROR_PUSH_SERVER, ErrorEnum.ERROR_PUSH_SERVER,
            ErrorEnum.ERROR_NOT_ALLOW_CROSS_APPLY, ErrorEnum.ERROR_PUSH_SERVER, ErrorEnum.ERROR_PUSH_SERVER};
        String[] subjects = {null, null, "a", "b", null};
        assertEquals(errors.length, Example.RESULTS.size());
        for (int i = 0; i < errors.length; i++) {
            assertResult(errors[i], subjects[i], Example.RESULTS.get(i));
        }
    }
}
