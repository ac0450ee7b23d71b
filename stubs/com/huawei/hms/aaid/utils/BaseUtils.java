package com.huawei.hms.aaid.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the push SDK's helpers: server routes, HTTP POST, and the token and data caches,
 * all kept in SharedPreferences. A route is read from the "routes" preferences under
 * "service/key", where the host (or a test) points it at a server.
 */
public final class BaseUtils {
    public static String getBaseUrl(Context context, String service, String key, String defaultUrl, String countryCode) {
        return prefs(context, "routes").getString(service + "/" + key, "");
    }

    /**
     * POSTs the JSON body; returns the answer's body, or null on any failure.
     */
    public static String sendPostRequest(Context context, String url, String body, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                in.transferTo(answer);
                return answer.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveCacheData(Context context, String key, String value, boolean encrypt) {
        prefs(context, "push_cache").edit().putString(key, value).commit();
    }

    public static String getCacheData(Context context, String key, boolean encrypted) {
        return prefs(context, "push_cache").getString(key, "");
    }

    public static void deleteCacheData(Context context, String key) {
        prefs(context, "push_cache").edit().remove(key).commit();
    }

    /**
     * A null and an empty subject id are the same slot, the app's own.
     */
    public static String getLocalToken(Context context, String subjectId) {
        return prefs(context, "push_tokens").getString(slot(subjectId), "");
    }

    public static void saveLocalToken(Context context, String subjectId, String token) {
        prefs(context, "push_tokens").edit().putString(slot(subjectId), token).commit();
    }

    public static void delLocalToken(Context context, String subjectId) {
        prefs(context, "push_tokens").edit().remove(slot(subjectId)).commit();
    }

    public static void deleteAllTokenCache(Context context) {
        prefs(context, "push_tokens").edit().clear().commit();
    }

    private static String slot(String subjectId) {
        return subjectId == null ? "" : subjectId;
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
