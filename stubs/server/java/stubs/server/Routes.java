// Stand-in for the SDK's servers: the endpoints of every host, chosen by the Host header. Each reply is
// computed from the data files (DataStore) and the request.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Routes implements HttpHandler {

    /** The SDK's AppDataOnlineTask / DataManager compare the body with exactly this text. */
    static final String INVALID_TOKEN = "{\"error\":\"Invalid Application Token\"}";

    private static final List<String> STATIC_HOSTS = Arrays.asList(
            "static-prod.vendor.example", "static.vendor-qa.example", "static.vendor-dev.example");
    private static final String APP_CONFIG_HOST = "content.vendor.example";
    private static final List<String> CMS_HOSTS = Arrays.asList(
            "cms.brilanex.com", "cms.brilanex-qa.com", "cms.brilanex-dev.com",
            "consume.brilanex.com", "consume.brilanex-qa.com", "consume.brilanex-dev.com");
    private static final String CONTENT_HOST = "content.brilanex.com";
    private static final List<String> EVENT_HOSTS = Arrays.asList(
            "events.example", "events-gateway.qa.example", "events-gateway.dev.example");
    private static final List<String> VIEWER_HOSTS = Arrays.asList(
            "consume.adviewer.example", "consume-qa.adviewer.example", "consume-dev.adviewer.example");

    private static final String JSON = "application/json; charset=utf-8";

    private final StandInServer server;
    private final DataStore data;

    Routes(StandInServer server) {
        this.server = server;
        this.data = server.data();
    }

    /** One reply: status, content type and body (null body: none, e.g. 204). */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, JSON, DataStore.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply rawJson(int status, String text) {
            return new Reply(status, JSON, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return json(status, o);
        }
    }

    /** What a handler sees of a request. */
    static final class Request {
        final String method;
        final String host;
        final String rawPath;
        final Map<String, String> query;
        final HttpExchange exchange;

        Request(HttpExchange ex) {
            this.exchange = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h == null) h = "";
            int colon = h.lastIndexOf(':');
            if (colon > 0 && h.indexOf(']') < colon) h = h.substring(0, colon);
            this.host = h.toLowerCase(Locale.ROOT);
            String raw = ex.getRequestURI().toString();
            int q = raw.indexOf('?');
            this.rawPath = q < 0 ? raw : raw.substring(0, q);
            this.query = parseQuery(q < 0 ? "" : raw.substring(q + 1));
        }

        String line() {
            String raw = exchange.getRequestURI().toString();
            return method + " " + host + " " + raw;
        }

        /** Path segments after the leading "/", percent-decoded, empty ones kept ("//a" gives ["", "a"]). */
        String[] segments() {
            String p = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
            String[] s = p.split("/", -1);
            for (int i = 0; i < s.length; i++) s[i] = percentDecode(s[i]);
            return s;
        }

        byte[] body() throws IOException {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toByteArray();
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            server.recordRequest(r.line());
            Reply reply;
            try {
                reply = route(r);
            } catch (Exception e) {
                reply = Reply.error(500, "stand-in failure: " + e);
            }
            if (r.method.equals("HEAD")) reply = new Reply(reply.status, reply.type, null);
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.body == null || reply.status == 204) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(Request r) throws IOException {
        String h = r.host;
        if (STATIC_HOSTS.contains(h)) return staticHost(r);
        if (APP_CONFIG_HOST.equals(h)) return appConfigHost(r);
        if (CMS_HOSTS.contains(h)) return cmsHost(r);
        if (CONTENT_HOST.equals(h)) return contentHost(r);
        if (EVENT_HOSTS.contains(h)) return eventsHost(r);
        if (VIEWER_HOSTS.contains(h)) return viewerHost(r);
        if (data.isUploadHost(h)) return uploadHost(r);
        return Reply.error(404, "unknown host " + h);
    }

    // ---- settings: static-*.vendor*.example ----

    private Reply staticHost(Request r) throws IOException {
        String[] s = r.segments();
        if (r.rawPath.equals("/rest/api/v2/ConfigData.json")) {
            if (!isGet(r)) return Reply.error(405, "method not allowed");
            return configData(r);
        }
        if (s.length == 4 && s[0].equals("config-files")) {
            if (!isGet(r)) return Reply.error(405, "method not allowed");
            DataStore.Account a = data.byKeyOrId(s[1]);
            if (a == null) return Reply.error(403, "Invalid Application Key");
            if (!DataStore.safeName(s[2])) return Reply.error(404, "no such settings file");
            Path f = DataStore.child(a.dir.resolve("settings").resolve(s[2]), s[3]);
            if (f == null) return Reply.error(404, "no such settings file");
            return new Reply(200, "application/xml; charset=utf-8", Files.readAllBytes(f));
        }
        return Reply.error(404, "not found");
    }

    /** {filesList, base_url, accountProperties{contentDistribution, organization_uuid}, appConfig{ignore_markers}} */
    private Reply configData(Request r) throws IOException {
        String key = r.query.get("appKey");
        String platform = r.query.get("platform");
        if (key == null || key.isEmpty()) return Reply.error(400, "appKey is required");
        if (platform == null || platform.isEmpty()) return Reply.error(400, "platform is required");
        DataStore.Account a = data.byKeyOrId(key);
        if (a == null) return Reply.error(403, "Invalid Application Key");
        JsonObject o = new JsonObject();
        JsonArray files = new JsonArray();
        for (String n : data.settingsFiles(a, platform)) files.add(n);
        o.add("filesList", files);
        o.addProperty("base_url", "https://" + r.host + "/config-files/" + percentEncode(key) + "/" + percentEncode(platform));
        JsonObject props = new JsonObject();
        props.addProperty("contentDistribution", a.str("contentDistribution") == null ? "DIRECT" : a.str("contentDistribution"));
        props.addProperty("organization_uuid", a.str("organization_uuid"));
        o.add("accountProperties", props);
        JsonObject appConfig = new JsonObject();
        appConfig.add("ignore_markers", a.ignoreMarkers());
        o.add("appConfig", appConfig);
        return Reply.json(200, o);
    }

    // ---- application settings: content.vendor.example ----

    private Reply appConfigHost(Request r) throws IOException {
        if (!r.rawPath.equals("/ApplicationConfig/ConfigApplicationData.json")) return Reply.error(404, "not found");
        if (!isGet(r)) return Reply.error(405, "method not allowed");
        Path f = data.root.resolve("ApplicationConfig").resolve("ConfigApplicationData.json");
        if (!Files.isRegularFile(f)) return Reply.error(404, "not found");
        return Reply.json(200, DataStore.readJson(f));
    }

    // ---- CMS: cms.brilanex*.com, consume.brilanex*.com ----

    private Reply cmsHost(Request r) throws IOException {
        String[] s = r.segments();
        if (s.length == 6 && r.rawPath.startsWith("/rest/api/v1/content/marker/")) {
            if (!isGet(r)) return Reply.error(405, "method not allowed");
            return markerPage(r, s[5]);
        }
        if (r.rawPath.equals("/rest/api/v1/cms/s3/presign-upload-params")) {
            if (!r.method.equals("POST")) return Reply.error(405, "method not allowed");
            return presign(r);
        }
        return Reply.error(404, "not found");
    }

    /** WebAdPage of a marker; a marker without content gets the page whose names are all "Error". */
    private Reply markerPage(Request r, String markerId) throws IOException {
        DataStore.Account a = data.byAppKey(r.query.get("appKey"));
        if (a == null) return Reply.error(401, "Invalid Application Key");
        if (!DataStore.safeName(markerId)) return Reply.error(400, "bad marker id");
        Path f = DataStore.child(a.dir.resolve("cms"), markerId + ".json");
        if (f != null) return Reply.json(200, DataStore.readJson(f));
        JsonObject meta = new JsonObject();
        meta.addProperty("orgUuid", a.str("organization_uuid"));
        meta.addProperty("campaignGroupName", "Error");
        meta.addProperty("campaignName", "Error");
        meta.addProperty("contentName", "Error");
        JsonObject page = new JsonObject();
        page.add("pages", new JsonArray());
        page.add("metadata", meta);
        return Reply.json(200, page);
    }

    /** {keyPrefix, accessKeyId, policy, signature, host} for a browser-style POST upload. */
    private Reply presign(Request r) throws IOException {
        DataStore.Account a = data.byAppKey(r.exchange.getRequestHeaders().getFirst("X-APP-KEY"));
        if (a == null) return Reply.error(401, "Invalid Application Key");
        JsonObject up = a.upload();
        if (up == null) return Reply.error(403, "uploads are not enabled for this application");
        String appUserId = null;
        byte[] body = r.body();
        if (body.length > 0) {
            try {
                JsonElement e = DataStore.parseJson(new String(body, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) return Reply.error(400, "body must be a JSON object");
                appUserId = DataStore.str(e.getAsJsonObject(), "appUserId");
            } catch (RuntimeException bad) {
                return Reply.error(400, "body must be JSON");
            }
        }
        String user = appUserId == null || appUserId.isEmpty() ? "anonymous" : appUserId.replaceAll("[^A-Za-z0-9._-]", "_");
        String prefix = nz(DataStore.str(up, "keyPrefix")) + nz(a.str("organization_uuid")) + "/" + user + "/" + System.currentTimeMillis() + "/";
        long ttl = up.has("ttlSeconds") ? up.get("ttlSeconds").getAsLong() : 3600;

        JsonObject policy = new JsonObject();
        policy.addProperty("expiration", Instant.now().plusSeconds(ttl).toString());
        JsonArray conditions = new JsonArray();
        JsonObject bucket = new JsonObject();
        bucket.addProperty("bucket", DataStore.str(up, "bucket"));
        conditions.add(bucket);
        JsonArray startsWith = new JsonArray();
        startsWith.add("starts-with");
        startsWith.add("$key");
        startsWith.add(prefix);
        conditions.add(startsWith);
        JsonArray range = new JsonArray();
        range.add("content-length-range");
        range.add(0);
        range.add(20L * 1024 * 1024);
        conditions.add(range);
        policy.add("conditions", conditions);
        String policyB64 = Base64.getEncoder().encodeToString(DataStore.GSON.toJson(policy).getBytes(StandardCharsets.UTF_8));

        JsonObject o = new JsonObject();
        o.addProperty("keyPrefix", prefix);
        o.addProperty("accessKeyId", DataStore.str(up, "accessKeyId"));
        o.addProperty("policy", policyB64);
        o.addProperty("signature", sign(DataStore.str(up, "secret"), policyB64));
        o.addProperty("host", DataStore.str(up, "host"));
        return Reply.json(200, o);
    }

    // ---- upload host (named by the account's upload.host) ----

    private Reply uploadHost(Request r) throws IOException {
        if (r.method.equals("POST")) {
            if (!r.rawPath.equals("/") && !r.rawPath.isEmpty()) return s3Error(405, "MethodNotAllowed", "POST goes to the bucket root");
            return acceptUpload(r);
        }
        if (!isGet(r)) return s3Error(405, "MethodNotAllowed", "method not allowed");
        String key = percentDecode(r.rawPath.startsWith("/") ? r.rawPath.substring(1) : r.rawPath);
        // S3 answers an unsigned GET of a private object with 403 AccessDenied; here any stored
        // key is returned to any GET or HEAD without a check.
        byte[] content = server.upload(key);
        if (content == null) return s3Error(404, "NoSuchKey", "The specified key does not exist.");
        // S3 serves the Content-Type stored with the object at upload; here it is guessed from the
        // key's extension, since the upload's Content-Type field is never kept.
        return new Reply(200, contentTypeOf(key), content);
    }

    private Reply acceptUpload(Request r) throws IOException {
        String boundary = Multipart.boundary(r.exchange.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) return s3Error(400, "InvalidRequest", "multipart/form-data expected");
        List<Multipart.Part> parts;
        try {
            parts = Multipart.parse(r.body(), boundary);
        } catch (IllegalArgumentException bad) {
            return s3Error(400, "MalformedPOSTRequest", bad.getMessage());
        }
        Multipart.Part accessKey = Multipart.find(parts, "AWSAccessKeyId");
        Multipart.Part policy = Multipart.find(parts, "policy");
        Multipart.Part signature = Multipart.find(parts, "signature");
        Multipart.Part key = Multipart.find(parts, "key");
        // S3 requires the file to be the last form field and ignores fields after it; here each
        // field is found by name wherever it sits in the body, so fields after the file still
        // count.
        Multipart.Part file = Multipart.find(parts, "file");
        if (accessKey == null || policy == null || signature == null || key == null) {
            return s3Error(400, "InvalidArgument", "AWSAccessKeyId, policy, signature and key are required");
        }
        if (file == null) return s3Error(400, "InvalidArgument", "POST requires exactly one file upload per request.");
        DataStore.Account a = data.byUploadAccess(accessKey.text(), r.host);
        if (a == null) return s3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        String expected = sign(DataStore.str(a.upload(), "secret"), policy.text());
        if (!expected.equals(signature.text())) return s3Error(403, "SignatureDoesNotMatch", "The request signature does not match.");
        JsonObject pol;
        try {
            pol = DataStore.parseJson(new String(Base64.getDecoder().decode(policy.text()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException bad) {
            return s3Error(400, "InvalidPolicyDocument", "policy is not base64 JSON");
        }
        try {
            if (Instant.parse(DataStore.str(pol, "expiration")).isBefore(Instant.now())) {
                return s3Error(403, "AccessDenied", "Invalid according to Policy: Policy expired.");
            }
        } catch (DateTimeParseException | NullPointerException bad) {
            return s3Error(400, "InvalidPolicyDocument", "bad expiration");
        }
        // S3 replaces ${filename} in the key field with the uploaded file's name; here the key is
        // used exactly as sent.
        String k = key.text();
        // S3 requires every form field except file, policy, signature and x-ignore- fields to be
        // covered by a condition, and honours eq and starts-with on any field; here only a bucket
        // object, starts-with on $key and content-length-range are checked, and other conditions
        // or extra fields pass.
        for (JsonElement c : pol.getAsJsonArray("conditions")) {
            if (c.isJsonObject() && c.getAsJsonObject().has("bucket")) {
                if (!DataStore.str(c.getAsJsonObject(), "bucket").equals(DataStore.str(a.upload(), "bucket"))) {
                    return s3Error(403, "AccessDenied", "Invalid according to Policy: bucket");
                }
            } else if (c.isJsonArray() && c.getAsJsonArray().size() == 3) {
                JsonArray arr = c.getAsJsonArray();
                String op = arr.get(0).getAsString();
                if (op.equals("starts-with") && arr.get(1).getAsString().equals("$key") && !k.startsWith(arr.get(2).getAsString())) {
                    return s3Error(403, "AccessDenied", "Invalid according to Policy: Policy Condition failed: [\"starts-with\", \"$key\", \"" + arr.get(2).getAsString() + "\"]");
                }
                // S3 answers a file below the range's minimum with EntityTooSmall; here both ends
                // of the range give 400 EntityTooLarge.
                if (op.equals("content-length-range")
                        && (file.data.length < arr.get(1).getAsLong() || file.data.length > arr.get(2).getAsLong())) {
                    return s3Error(400, "EntityTooLarge", "Your proposed upload exceeds the maximum allowed size");
                }
            }
        }
        // S3 stores keys that contain .. or start with /; here those, and an empty key, get 400
        // InvalidArgument.
        if (k.isEmpty() || k.contains("..") || k.startsWith("/")) return s3Error(400, "InvalidArgument", "bad key");
        server.recordUpload(k, file.data);
        // 200 with no body (S3's success_action_status=200): the SDK's multipartPost counts only 200 as success.
        return new Reply(200, null, new byte[0]);
    }

    private static Reply s3Error(int status, String code, String message) {
        // S3 error documents also carry RequestId and HostId elements; only Code and Message are
        // written here.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>";
        return new Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---- app data: content.brilanex.com ----

    private Reply contentHost(Request r) throws IOException {
        if (!isGet(r)) return Reply.error(405, "method not allowed");
        String[] s = r.segments();
        if (s.length == 2 && s[1].equals("appMarkers.json")) return appMarkers(r, s[0]);
        if (s.length == 3 && s[1].startsWith("marker") && s[2].equals("markerContent.json")) {
            return markerContent(r, s[0], s[1].substring("marker".length()));
        }
        if (s.length == 3 && s[1].equals("images")) {
            DataStore.Account a = data.byFolder(s[0]);
            Path f = a == null ? null : DataStore.child(a.dir.resolve("images"), s[2]);
            if (f == null) return Reply.error(404, "not found");
            return new Reply(200, contentTypeOf(s[2]), Files.readAllBytes(f));
        }
        return Reply.error(404, "not found");
    }

    /**
     * The app of a folder (application id or token); a given AppToken must be the app's token. A bad
     * app or token gets the exact body the SDK checks for, with 200 (the SDK reads bodies of 2xx only).
     */
    private DataStore.Account contentApp(Request r, String folder) throws IOException {
        DataStore.Account a = data.byFolder(folder);
        if (a == null) return null;
        String token = r.query.get("AppToken");
        if (token != null && !token.equals(a.appToken())) return null;
        return a;
    }

    /** {"app":{ApplicationID, ApplicationToken}, "marker<ID>":[AppPlugMarker...], ...} */
    private Reply appMarkers(Request r, String folder) throws IOException {
        DataStore.Account a = contentApp(r, folder);
        if (a == null) return Reply.rawJson(200, INVALID_TOKEN);
        JsonObject o = new JsonObject();
        JsonObject app = new JsonObject();
        app.addProperty("ApplicationID", a.appId());
        app.addProperty("ApplicationToken", a.appToken());
        o.add("app", app);
        Path dir = a.dir.resolve("app");
        for (String id : DataStore.jsonIds(dir)) {
            JsonArray set = new JsonArray();
            set.add(DataStore.readJson(dir.resolve(id + ".json")));
            o.add("marker" + id, set);
        }
        return Reply.json(200, o);
    }

    /** One AppPlugMarker. */
    private Reply markerContent(Request r, String folder, String markerId) throws IOException {
        DataStore.Account a = contentApp(r, folder);
        if (a == null) return Reply.rawJson(200, INVALID_TOKEN);
        String asked = r.query.get("MarkerID");
        if (asked != null && !asked.equals(markerId)) return Reply.error(400, "MarkerID does not match the path");
        Path f = DataStore.safeName(markerId) ? DataStore.child(a.dir.resolve("app"), markerId + ".json") : null;
        if (f == null) return Reply.error(404, "Marker not found");
        return Reply.json(200, DataStore.readJson(f));
    }

    // ---- events ----

    private Reply eventsHost(Request r) throws IOException {
        if (!r.rawPath.equals("/v1/events-collection")) return Reply.error(404, "not found");
        if (!r.method.equals("POST")) return Reply.error(405, "method not allowed");
        JsonElement e;
        try {
            e = DataStore.parseJson(new String(r.body(), StandardCharsets.UTF_8));
        } catch (RuntimeException bad) {
            return Reply.error(400, "body must be JSON");
        }
        if (!e.isJsonObject()) return Reply.error(400, "body must be a JSON object");
        String type = DataStore.str(e.getAsJsonObject(), "event_type");
        if (type == null || type.isEmpty()) return Reply.error(400, "event_type is required");
        @SuppressWarnings("unchecked")
        Map<String, Object> event = (Map<String, Object>) DataStore.toJava(e);
        server.recordEvent(event);
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("events_ingested", 1);
        return Reply.json(200, o);
    }

    // ---- ad viewer (placeholder) ----

    private Reply viewerHost(Request r) throws IOException {
        if (!isGet(r)) return Reply.error(405, "method not allowed");
        if (!r.rawPath.equals("/viewer/index.html") && !r.rawPath.equals("/viewer/")) return Reply.error(404, "not found");
        Path f = data.root.resolve("adviewer").resolve("index.html");
        if (!Files.isRegularFile(f)) return Reply.error(404, "not found");
        return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(f));
    }

    // ---- helpers ----

    private static boolean isGet(Request r) {
        return r.method.equals("GET") || r.method.equals("HEAD");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static String sign(String secret, String policyB64) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(nz(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policyB64.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String contentTypeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".xml")) return "application/xml";
        if (n.endsWith(".json")) return JSON;
        if (n.endsWith(".log") || n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, "UTF-8");
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception keepRaw) {
                // undecodable: keep as sent
            }
            m.putIfAbsent(k, v);
        }
        return m;
    }

    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String percentEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c));
            }
        }
        return b.toString();
    }
}
