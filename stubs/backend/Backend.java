/*
 * Stand-in for the app's own backend server, which can't be had here. A small HTTP server on 127.0.0.1 (port
 * chosen at start) that answers the paths the app calls with the envelope {"statusCode","errorDesp","data"}.
 * What the app sends is kept in memory (Store); content only an operator would enter comes from seed.json.
 * Each area's paths are registered by its own *Routes class in this package.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
        public byte[] plainBytes;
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
    private ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool();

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
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "stand-in backend");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * One exchange over HTTP/1.1, closed after the answer. The request line is taken as sent (the app puts raw
     * JSON into some query strings, which a strict server would refuse), and header names are kept as written.
     */
    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            byte[] raw = new byte[0];
            if (headers.containsKey("content-length")) {
                raw = new byte[Integer.parseInt(headers.get("content-length"))];
                int off = 0;
                while (off < raw.length) {
                    int n = in.read(raw, off, raw.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            }
            Call call = new Call();
            call.method = requestLine[0];
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int q = target.indexOf('?');
            call.path = q < 0 ? target : target.substring(0, q);
            if (call.path.startsWith("/rest")) {
                call.path = call.path.substring(5);
            }
            parseQuery(q < 0 ? null : target.substring(q + 1), call.query);
            call.raw = raw;
            call.contentType = headers.containsKey("content-type") ? headers.get("content-type") : "";
            call.cookie = headers.get("cookie");
            answer(call, socket.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private void answer(Call call, OutputStream out) throws IOException {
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
            Route route = routes.get(call.path);
            if (route == null) {
                for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
                    if (call.path.startsWith(e.getKey())) {
                        call.rest = call.path.substring(e.getKey().length());
                        route = e.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                send(out, 404, "text/plain", text("no such path " + call.path), call);
                return;
            }
            Object data = route.handle(call);
            if (call.plainBytes != null) {
                send(out, 200, call.plainType, call.plainBytes, call);
                return;
            }
            if (call.plainBody != null) {
                send(out, 200, call.plainType, text(call.plainBody), call);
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
            send(out, 500, "text/plain", text(String.valueOf(e)), call);
            return;
        }
        send(out, 200, "application/json;charset=utf-8", text(envelope.toString()), call);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(OutputStream out, int code, String type, byte[] body, Call call) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Error").append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n");
        for (Map.Entry<String, String> h : call.responseHeaders.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(text(head.toString()));
        out.write(body);
        out.flush();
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
