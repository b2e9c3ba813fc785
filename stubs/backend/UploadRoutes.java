/*
 * Part of the stand-in backend (see Backend): the picture store the app uploads to (CbbConfig.UPLOAD_URL, which
 * tests point at url() + "/upload"). POST UPLOAD_URL/<bucket> is a multipart form with policy (base64 JSON
 * holding "save-key"), signature and file: the bytes are kept under /<bucket><save-key>. GET
 * UPLOAD_URL/<bucket><save-key> gives them back, whatever thumbnail suffix the app adds.
 */
package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class UploadRoutes {

    private UploadRoutes() {
    }

    static void install(final Backend b) {
        b.onPrefix("/upload/", c -> {
            if (c.method.equals("POST")) {
                String bucket = c.rest.replaceAll("/+$", "");
                Map<String, byte[]> fields = multipart(c);
                byte[] policy = fields.get("policy");
                byte[] file = fields.get("file");
                // Only the presence of signature is checked here; it is never compared with the
                // policy, whereas UpYun rejects a form whose signature does not match it.
                if (policy == null || file == null || fields.get("signature") == null) {
                    return upyun(c, 400, "policy, signature and file are required", null);
                }
                String saveKey;
                try {
                    JSONObject p = new JSONObject(new String(Base64.getDecoder().decode(
                            new String(policy, StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8));
                    saveKey = p.optString("save-key");
                } catch (Exception e) {
                    return upyun(c, 400, "bad policy", null);
                }
                if (saveKey.length() == 0) {
                    return upyun(c, 400, "save-key is required", null);
                }
                if (!saveKey.startsWith("/")) {
                    saveKey = "/" + saveKey;
                }
                String key = "/" + bucket + saveKey;
                b.store.remove("uploads", "key", key);
                JSONObject row = new JSONObject();
                row.put("key", key);
                row.put("bytes", Base64.getEncoder().encodeToString(file));
                b.store.insert("uploads", null, row);
                return upyun(c, 200, "ok", saveKey);
            }
            // drop the thumbnail forms the app appends: "!name", "/1/w/160/h/160", "/2/w/640"
            String key = "/" + c.rest.replaceAll("!.*$", "").replaceAll("/[0-9]/w/.*$", "");
            JSONObject row = b.store.find("uploads", "key", key);
            if (row == null) {
                throw new Backend.Refused("no such file " + key);
            }
            // Every thumbnail form gets the stored bytes unscaled and typed
            // application/octet-stream, where UpYun answers a scaled image for a thumbnail
            // version.
            answerBytes(c, Base64.getDecoder().decode(row.optString("bytes")), "application/octet-stream");
            return null;
        });
    }

    private static Object upyun(Backend.Call c, int code, String message, String url) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        if (url != null) {
            answer.put("url", url);
        }
        c.plainBody = answer.toString();
        return null;
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(Backend.Call c) {
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        int at = c.contentType.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        String boundary = "--" + c.contentType.substring(at + 9).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so the file bytes come back unchanged
        String body = new String(c.raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            int name = headers.indexOf("name=\"");
            if (name < 0) {
                continue;
            }
            String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            fields.put(key, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    /** Answers raw bytes. */
    static void answerBytes(Backend.Call c, byte[] bytes, String type) {
        c.plainType = type;
        c.plainBytes = bytes;
    }
}
