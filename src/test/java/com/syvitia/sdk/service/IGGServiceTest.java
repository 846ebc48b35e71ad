/*
 * Exercises IGGService's request kinds against a small JDK HttpServer on a loopback port: GET and
 * POST, JSON posts, the CGI variants that check a JSON reply, file upload and download, and a
 * refused connection. /echo reflects the method, query and body, and /reply answers with whatever
 * status, body and content type the request asks for. Each listener stores its three arguments in
 * got, and result waits on the main looper until they arrive, then clears got for the next call.
 */
package com.syvitia.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvitia.android.guardianleague_pub.GameHost;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.util.FileHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IGGServiceTest {

    /**
     * 32 characters appended after the JSON of CGI replies; the tests show that replies with it
     * are accepted and that a bare "{}" is a remote error.
     */
    private static final String TAIL = "0123456789abcdef0123456789abcdef";

    private HttpServer server;
    private String url;
    private final IGGService service = new IGGService();
    /**
     * Written by the listener and read on the test thread, so an AtomicReference carries it
     * across.
     */
    private final AtomicReference<Object[]> got = new AtomicReference<Object[]>();

    /**
     * /echo answers "METHOD query body" with the header X-Echo; /reply answers its fields body,
     * status and type.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            String body = FileHelper.readStream(exchange.getRequestBody());
            exchange.getResponseHeaders().add("X-Echo", "yes");
            // A GET without a body gives "GET a=1&b=2 " with a trailing space; a missing query
            // prints as "null".
            reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body);
        });
        server.createContext("/reply", exchange -> {
            Map<String, String> fields = fields(exchange.getRequestURI().getRawQuery());
            // Body fields are added after query fields, so the body wins on a repeated name.
            fields.putAll(fields(FileHelper.readStream(exchange.getRequestBody())));
            exchange.getResponseHeaders().add("Content-Type", fields.getOrDefault("type", "text/plain"));
            reply(exchange, Integer.parseInt(fields.getOrDefault("status", "200")), fields.getOrDefault("body", ""));
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> fields(String form) throws java.io.IOException {
        Map<String, String> fields = new HashMap<String, String>();
        // A null form gives no fields; each pair splits at its first "=" only, pairs without one
        // are skipped, and values are URL-decoded, so "v+w" becomes "v w".
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact length is sent, so the client reads a fixed-length body.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] result() throws InterruptedException {
        GameHost.await(() -> got.get() != null);
        // getAndSet(null) empties the slot so that the next call waits for its own result.
        return got.getAndSet(null);
    }

    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Arguments go in key, value pairs; map("a", "1") gives {a=1}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void getAddsParametersToTheUrlsOwnAndHandsOverHeaders() throws Exception {
        service.getRequest(url + "echo?a=1", map("b", "2"),
                (IGGService.GeneralRequestListener) (e, status, raw) -> got.set(new Object[] {e, status, raw}));
        Object[] plain = result();
        assertTrue(((IGGError) plain[0]).isNone());
        assertEquals(200, plain[1]);
        // b=2 is appended after the URL's own a=1.
        assertEquals("GET a=1&b=2 ", plain[2]);

        service.getRequest(url + "echo", null, 5000,
                (IGGService.HeadersRequestListener) (e, headers, raw) -> got.set(new Object[] {e, headers, raw}));
        Header[] headers = (Header[]) result()[1];
        assertTrue(Arrays.stream(headers).anyMatch(h -> h.getName().equalsIgnoreCase("X-Echo")));
    }

    @Test
    public void postSendsAFormAndJsonBody() throws Exception {
        service.postRequest(url + "echo", map("k", "v w"), (e, status, raw) -> got.set(new Object[] {e, status, raw}));
        // The form is URL-encoded into the body, so "v w" arrives as "v+w" and no query is sent.
        assertEquals("POST null k=v+w", result()[2]);

        service.postJSONRequest(url + "echo", "{\"a\":1}", 5000, (e, status, raw) -> got.set(new Object[] {e, status, raw}));
        assertEquals("POST null {\"a\":1}", result()[2]);

        service.postJSONRequest(url + "echo", "{\"name\":\"Zoë 龍\"}", 5000, (e, status, raw) -> got.set(new Object[] {e, status, raw}));
        // Non-ASCII text survives both ways, which needs the same charset on the request and the
        // reply.
        assertEquals("POST null {\"name\":\"Zoë 龍\"}", result()[2]);

        // A 500 on a JSON post is a system error with status 0 and no raw text, while on the CGI
        // calls below a 500 is a remote error.
        service.postJSONRequest(url + "reply?status=500", "{}", 5000, (e, status, raw) -> got.set(new Object[] {e, status, raw}));
        Object[] failed = result();
        assertTrue(((IGGError) failed[0]).isSystemError());
        assertEquals(0, failed[1]);
        assertNull(failed[2]);
    }

    private Object[] cgi(boolean flat, String status, String body) throws InterruptedException {
        IGGService.CGIRequestListener listener = (e, result, raw) -> got.set(new Object[] {e, result, raw});
        HashMap<String, String> fields = map("status", status, "body", body);
        if (flat) {
            service.CGIRequestForFlatStruct(url + "reply", fields, listener);
        } else {
            service.CGIRequest(url + "reply", fields, listener);
        }
        return result();
    }

    @Test
    public void cgiChecksTheReply() throws Exception {
        String ok = "{\"errCode\":\"0\",\"result\":{\"0\":{\"id\":7}}}";
        // CGIRequest hands over result["0"], here {"id":7}; the flat variant hands over result
        // itself, which still has the key "0".
        assertEquals(7, ((JSONObject) cgi(false, "200", ok + TAIL)[1]).getInt("id"));
        assertTrue(((JSONObject) cgi(true, "200", ok + TAIL)[1]).has("0"));

        // A non-zero errCode is a business error carrying the reply's JSON, with no result.
        Object[] refused = cgi(false, "200", "{\"errCode\":\"5\"}" + TAIL);
        assertTrue(((IGGError) refused[0]).isBusinessError());
        assertEquals("5", ((IGGError) refused[0]).getJSON().getString("errCode"));
        assertNull(refused[1]);

        // A reply without the tail, or with a status other than 200, is a remote error.
        assertTrue(((IGGError) cgi(false, "200", "{}")[0]).isRemoteError());
        assertTrue(((IGGError) cgi(false, "500", ok + TAIL)[0]).isRemoteError());
    }

    @Test
    public void cgiGeneralHandsOverTheWholeJson() throws Exception {
        // CGIGeneralRequest does not check errCode: "9" still comes back as no error, with the
        // whole JSON.
        service.CGIGeneralRequest(url + "reply", map("body", "{\"errCode\":\"9\",\"x\":1}" + TAIL),
                (e, result, raw) -> got.set(new Object[] {e, result, raw}));
        Object[] whole = result();
        assertTrue(((IGGError) whole[0]).isNone());
        assertEquals("9", ((JSONObject) whole[1]).getString("errCode"));

        service.CGIGeneralRequest(url + "reply", map("body", "{}"), (e, result, raw) -> got.set(new Object[] {e, result, raw}));
        Object[] tooShort = result();
        assertTrue(((IGGError) tooShort[0]).isRemoteError());
        assertNull(tooShort[1]);
    }

    @Test
    public void uploadCarriesTheFileAndFields() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        // The upload is multipart: the file goes under the field "image" with the name "shot.png",
        // and each map entry is its own field.
        service.postFileRequest(url + "echo", file.getPath(), "shot.png", "image", map("note", "hello"),
                (e, status, raw) -> got.set(new Object[] {e, status, raw}));
        String body = (String) result()[2];
        assertTrue(body.contains("name=\"image\"; filename=\"shot.png\""));
        assertTrue(body.contains("file content"));
        assertTrue(body.contains("name=\"note\"") && body.contains("hello"));
    }

    @Test
    public void downloadSavesOnlyAFileStream() throws Exception {
        // The "saved" folder does not exist yet, so the download has to create it.
        File folder = new File(Files.createTempDirectory("download").toFile(), "saved");
        service.DownloadFileRequest(url + "reply?type=application/octet-stream&body=abc", "a.bin", folder.getPath(),
                (e, raw, file) -> got.set(new Object[] {e, raw, file}));
        File saved = (File) result()[2];
        assertEquals(new File(folder, "a.bin"), saved);
        assertEquals("abc", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        service.DownloadFileRequest(url + "reply?type=text/html&body=abc", "b.bin", folder.getPath(),
                (e, raw, file) -> got.set(new Object[] {e, raw, file}));
        // A text/html reply is not saved, and the file argument is null.
        assertNull(result()[2]);
    }

    @Test
    public void nothingListeningGivesASystemError() throws Exception {
        // With the server stopped, the connection is refused, which gives a system error and
        // status 0.
        server.stop(0);
        service.getRequest(url + "echo", null, (IGGService.GeneralRequestListener) (e, status, raw) -> got.set(new Object[] {e, status, raw}));
        Object[] failed = result();
        assertTrue(((IGGError) failed[0]).isSystemError());
        assertEquals(0, failed[1]);
    }
}
