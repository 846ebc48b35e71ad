/*
 * Serves each CGI path through cgi(), which decodes the URL-encoded request body with parse(),
 * runs that path's Api while holding the server object's lock so the three maps and the id counter
 * change one request at a time, and appends the MD5 of the JSON text. Any exception becomes a 500
 * reply whose body is the exception's text. Logins take ids from idFor, one per device id or
 * email, counting up from 100001, and store a fresh access key for that id, replacing the previous
 * one. bind_google only succeeds with the latest key. The items file is read from disk again on
 * every request.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvitia.sdk.account.IGGAccountBind;
import com.syvitia.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, on loopback, keeping its accounts in memory: guest and Google
 * logins, Google account binds, configs by name (files under stubs/gameserver/appconfig), the
 * payment items (stubs/gameserver/items.json) and the payment gateway. A CGI reply is its JSON
 * followed by the MD5 hex of that JSON.
 */
public class GameServer {

    private static final File DATA = new File("stubs/gameserver");
    private static final long SESSION_SECONDS = 30L * 24 * 3600;

    private final HttpServer server;
    private final Map<String, String> guestIds = new HashMap<String, String>();
    private final Map<String, String> googleIds = new HashMap<String, String>();
    private final Map<String, String> accessKeys = new HashMap<String, String>();
    private int nextId = 100001;

    private interface Api {
        /** Returns the CGI reply's JSON for the form fields. */
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    /** Starts on a free loopback port. */
    public static GameServer start() throws IOException {
        return new GameServer();
    }

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cgi("/user/guest_login", new Api() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                String iggId = idFor(guestIds, form.get("device_id"));
                return login(iggId, googleIds.containsValue(iggId));
            }
        });
        cgi("/user/google_login", new Api() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                if (isEmpty(form.get("token"))) {
                    return error("1");
                }
                return login(idFor(googleIds, form.get("email")), true);
            }
        });
        cgi("/user/bind_google", new Api() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                String iggId = form.get("iggid");
                String bound = googleIds.get(form.get("email"));
                if (isEmpty(form.get("token")) || !form.get("access_key").equals(accessKeys.get(iggId))) {
                    return error("1");
                }
                if (bound != null && !bound.equals(iggId)) {
                    return error(IGGAccountBind.ERROR_BOUND_TO_ANOTHER);
                }
                googleIds.put(form.get("email"), iggId);
                return ok(new JSONObject().put("0", new JSONObject().put("iggid", iggId)));
            }
        });
        cgi("/payment/items", new Api() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                return ok(new JSONObject().put("items", items()));
            }
        });
        cgi("/payment/gateway", new Api() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                JSONArray items = items();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.getString("id").equals(form.get("product_id"))) {
                        return ok(new JSONObject().put("0", new JSONObject()
                                .put("order_id", form.get("order_id")).put("point", item.getInt("point"))));
                    }
                }
                return error("2");
            }
        });
        server.createContext("/appconf/get", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File config = new File(DATA, "appconfig/" + parse(exchange.getRequestURI().getRawQuery()).get("name") + ".json");
                if (config.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(config.toPath()));
                } else {
                    reply(exchange, 404, "No such config".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    /** The base URL, for the setting igg.service.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void cgi(String path, final Api api) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String body;
                try {
                    synchronized (GameServer.this) {
                        body = api.answer(parse(FileHelper.readStream(exchange.getRequestBody()))).toString();
                    }
                    body += md5(body);
                } catch (Exception e) {
                    status = 500;
                    body = String.valueOf(e);
                }
                reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private String idFor(Map<String, String> ids, String key) {
        String iggId = ids.get(key);
        if (iggId == null) {
            iggId = Integer.toString(nextId++);
            ids.put(key, iggId);
        }
        return iggId;
    }

    private JSONObject login(String iggId, boolean hasBind) throws JSONException {
        String accessKey = UUID.randomUUID().toString().replace("-", "");
        accessKeys.put(iggId, accessKey);
        return ok(new JSONObject().put("0", new JSONObject()
                .put("iggid", iggId)
                .put("access_key", accessKey)
                .put("has_bind", hasBind)
                .put("expire_at", System.currentTimeMillis() / 1000L + SESSION_SECONDS)));
    }

    private static JSONArray items() throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(new File(DATA, "items.json").toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("errCode", "0").put("result", result);
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("errCode", code);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
