package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push proxy server, which can't be had: a small HTTP server on 127.0.0.1 at a
 * free port. It issues a token and token_sign for each (aaid, subject_id) that applies, keeps
 * what it issued, and answers cancels and topic requests from that.
 */
public final class ProxyServer {
    /** The most topics one token may hold. */
    public static final int TOPIC_LIMIT = 3;

    private static final String[] APP_FIELDS = {"project_id", "app_id", "pkg_name", "aaid", "delegate_token"};
    private static final String[] SCOPE_FIELDS = {"project_id", "app_id", "pkg_name"};
    private static final Pattern TOPIC = Pattern.compile("[\\w.~%-]{1,900}");

    /** Answers one request body. */
    private interface Handler {
        JSONObject handle(JSONObject request) throws JSONException;
    }

    /** A token the server issued. */
    private static final class Issued {
        final String aaid;
        final String subjectId;
        final String sign = UUID.randomUUID().toString();
        final Set<String> topics = new HashSet<>();

        Issued(String aaid, String subjectId) {
            this.aaid = aaid;
            this.subjectId = subjectId;
        }
    }

    private final Map<String, Issued> tokens = new HashMap<>();
    private final HttpServer server;

    private ProxyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/proxy/v1/apply", exchange -> answer(exchange, this::apply));
        server.createContext("/rest/proxy/v1/cancel", exchange -> answer(exchange, this::cancel));
        server.createContext("/rest/appdata/v1/topic/subscribe", exchange -> answer(exchange, request -> topic(request, true)));
        server.createContext("/rest/appdata/v1/topic/unsubscribe", exchange -> answer(exchange, request -> topic(request, false)));
        server.start();
    }

    public static ProxyServer start() throws IOException {
        return new ProxyServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized boolean holds(String token) {
        return tokens.containsKey(token);
    }

    public synchronized boolean holdsTopic(String token, String topic) {
        return holds(token) && tokens.get(token).topics.contains(topic);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = handler.handle(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static boolean missing(JSONObject object, String... fields) {
        for (String field : fields) {
            if (object == null || object.optString(field).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject ret(int ret, String msg) throws JSONException {
        return new JSONObject().put("ret", ret).put("msg", msg);
    }

    /** One answer entry per app: ret 8 when a field is missing, else a fresh token. */
    private JSONObject apply(JSONObject request) throws JSONException {
        JSONArray apps = request.getJSONObject("token_context").getJSONObject("proxy").getJSONArray("apps");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String subjectId = app.optString("subject_id");
            JSONObject entry;
            if (missing(app, APP_FIELDS)) {
                entry = ret(8, "missing field");
            } else {
                String aaid = app.getString("aaid");
                drop(aaid, subjectId);
                String token = UUID.randomUUID().toString().replace("-", "");
                Issued issued = new Issued(aaid, subjectId);
                tokens.put(token, issued);
                entry = ret(0, "success").put("token", token).put("token_sign", issued.sign)
                    .put("pkg_name", app.getString("pkg_name"));
            }
            answers.put(entry.put("subject_id", subjectId));
        }
        return new JSONObject().put("tokens", answers);
    }

    /** Drops the aaid's token of one subject, or all its tokens when no subject is given. */
    private JSONObject cancel(JSONObject request) throws JSONException {
        String aaid = request.optString("aaid");
        if (aaid.isEmpty()) {
            return ret(8, "missing aaid");
        }
        drop(aaid, request.has("subject_id") ? request.getString("subject_id") : null);
        return ret(0, "success");
    }

    /** Drops the aaid's token of one subject, or all its tokens when the subject is null. */
    private void drop(String aaid, String subjectId) {
        tokens.values().removeIf(issued -> issued.aaid.equals(aaid) && (subjectId == null || issued.subjectId.equals(subjectId)));
    }

    /** Adds or removes a topic of a token it issued, checking topic, scope, token and sign. */
    private JSONObject topic(JSONObject request, boolean subscribe) throws JSONException {
        String topic = request.optString("topic");
        if (!TOPIC.matcher(topic).matches() || missing(request.optJSONObject("topic_scope"), SCOPE_FIELDS)) {
            return ret(1, "invalid topic or scope");
        }
        Issued issued = tokens.get(request.optString("token"));
        if (issued == null) {
            return ret(2, "unknown token");
        }
        JSONObject sign = request.optJSONObject("topic_sign");
        if (sign == null || !issued.sign.equals(sign.optString("token_sign"))) {
            return ret(3, "token sign not valid");
        }
        if (subscribe && !issued.topics.contains(topic) && issued.topics.size() >= TOPIC_LIMIT) {
            return ret(4, "topic limit exceeded");
        }
        if (subscribe) {
            issued.topics.add(topic);
        } else {
            issued.topics.remove(topic);
        }
        return ret(0, "success");
    }
}
