/*
 * Stand-in for the app's own backend server, which can't be had here. A small HTTP server on 127.0.0.1 (port
 * chosen at start) that answers the paths the app calls with the envelope {"statusCode","errorDesp","data"}.
 * What the app sends is kept in memory (Store); content only an operator would enter comes from seed.json.
 * Each area's paths are registered by its own *Routes class in this package.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    /** One path's answer: returns the "data" of a successful envelope, or throws Refused. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** A refusal: statusCode 0 with the message the screen shows. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    /** One request as the routes see it. */
    public static class Call {
        public String method;
        public String path;
        public String rest; // the part of the path after a prefix route
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public JSONObject body = new JSONObject();
        public byte[] raw = new byte[0];
        public String contentType = "";
        public String cookie;
        public Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
        /** set by a route that answers with its own body (not the envelope) */
        public String plainBody;
        public String plainType = "application/json;charset=utf-8";

        /** A value from the JSON body, the form body or the query string. */
        public String param(String key) {
            if (body.has(key) && !body.isNull(key)) {
                return body.optString(key);
            }
            return query.get(key);
        }

        public long longParam(String key) {
            String v = param(key);
            try {
                return v == null || v.length() == 0 ? 0 : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public final Store store = new Store();
    public final JSONObject seed;
    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<String, Route>();
    private HttpServer server;

    /** Reads every seed*.json in stubs/backend (one per area) into one seed. */
    public Backend() {
        seed = new JSONObject();
        File[] files = new File("stubs/backend").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("seed") && files[i].getName().endsWith(".json")) {
                try {
                    JSONObject part = new JSONObject(new String(Files.readAllBytes(files[i].toPath()),
                            StandardCharsets.UTF_8));
                    for (java.util.Iterator<String> keys = part.keys(); keys.hasNext();) {
                        String key = keys.next();
                        seed.put(key, part.get(key));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("seed " + files[i], e);
                }
            }
        }
        Routes.installAll(this);
    }

    /** Answers path exactly (after /rest). */
    public void on(String path, Route route) {
        routes.put(path, route);
    }

    /** Answers every path that starts with prefix; the rest of the path is in Call.rest. */
    public void onPrefix(String prefix, Route route) {
        prefixRoutes.put(prefix, route);
    }

    public Backend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange ex) throws IOException {
        Call call = new Call();
        call.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/rest")) {
            path = path.substring(5);
        }
        call.path = path;
        parseQuery(ex.getRequestURI().getRawQuery(), call.query);
        call.raw = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        call.contentType = type == null ? "" : type;
        call.cookie = ex.getRequestHeaders().getFirst("Cookie");
        String text = new String(call.raw, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                call.body = new JSONObject(text);
            } catch (Exception ignored) {
                // not JSON after all
            }
        } else if (call.contentType.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(text, call.query);
        }
        JSONObject envelope = new JSONObject();
        try {
            Route route = routes.get(path);
            if (route == null) {
                for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        call.rest = path.substring(e.getKey().length());
                        route = e.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                send(ex, 404, "text/plain", "no such path " + path, call);
                return;
            }
            Object data = route.handle(call);
            if (call.plainBody != null) {
                send(ex, 200, call.plainType, call.plainBody, call);
                return;
            }
            envelope.put("statusCode", 1);
            envelope.put("errorDesp", "");
            if (data != null) {
                envelope.put("data", data);
            }
        } catch (Refused r) {
            envelope = new JSONObject();
            try {
                envelope.put("statusCode", 0);
                envelope.put("errorDesp", r.getMessage());
            } catch (Exception ignored) {
                // cannot happen
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e), call);
            return;
        }
        send(ex, 200, "application/json;charset=utf-8", envelope.toString(), call);
    }

    private static void send(HttpExchange ex, int code, String type, String body, Call call) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : call.responseHeaders.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    /** The seed's list under key, copied so that callers may change it. */
    public List<JSONObject> seedList(String key) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray arr = seed.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            try {
                list.add(new JSONObject(arr.getJSONObject(i).toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }
}
