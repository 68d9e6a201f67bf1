/*
 * Stand-in for the maker's cloud (the HTTP API behind NetWorkManager, the watch's uploads and the
 * push channel), which can't be had here. JDK HttpServer + Gson, in-memory store, bound to
 * 127.0.0.1 on a given port (0 = a free one). Run alone: `java host.cloud.CloudServer [port]`
 * (default 8080, the value of src/main/assets/server.properties); tests: start(0), url(), stop().
 *
 * Route scheme (one for every group):
 *   POST|GET /api/<methodName>   the app's calls, named like the NetWorkManager method; params are
 *                                the form fields (or query); `upload` is multipart (file part "f").
 *   POST|GET /dev/<name>         what the watch itself sends (sport, steps, sleep, heart rate,
 *                                location, installed apps ...), called as the watch would.
 *   POST|GET /iot/<name>         the push channel (login, session, poll).
 *   GET /files/<name>            uploaded files.
 *   GET /test/codes?target=..    the verification codes issued to a phone, mail or IMEI (JSON array).
 *   POST /test/release           a release as the maker's back office publishes it (apppackname, version,
 *                                versionName, isforced, apk = the package's bytes); read by upGrade.
 * Reply (HTTP 200, JSON, non-ASCII escaped as \\uXXXX since uploads read the body byte by byte):
 *   {"retCode":0,"message":"ok","data":...}, plus "page":{curPage,pageSize,totalPage,counts} on paged
 *   lists. A refusal is {"retCode":<code>,"message":".."} (throw Fail). An unknown route is HTTP 404
 *   and a handler crash HTTP 500; both reach the app's onFail.
 *
 * Adding routes: a class in package host.cloud implementing Routes, hooked in by one line in
 * the constructor below. Handlers run under the store's lock (synchronized on the server), so a
 * long poll may wait() on the server and push() wakes it.
 *
 * Tables shared between route classes (rows are JSON objects, each with a string "id"):
 *   user {id (= userId), mobileNo, email, password, nickName, photoId, sex, birthday, height, weight,
 *        cityId, signature, interests (comma-joined label ids), oauth [{oauthName, oauthId, ...}]}
 *        (AccountRoutes.profile(s, user) gives the Profile shape the app reads)
 *   session {sn, userid}   a logged-in session (sn = the IoT session sn); read by getUserInfo, upGrade
 *   watch {imei, sn, deviceVersion, lastSeen}   binding {userId, sn, deviceNickName, simPhone,
 *        emergencyContacts, status ("1" = the user's current device)}   (DeviceRoutes.users(s, sn))
 *   focus {userid, focusid, remarkname}   who follows whom; read by the rankings
 *   cmd {sn, command, ...}   commands queued for a watch, drained by POST /dev/commands {sn}
 *   push {userid, msg}   pushes for the push channel (push(userId, msg); msg has "msgType")
 */
package host.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    /** A group of routes, registered on the server by one line in its constructor. */
    public interface Routes {
        void register(CloudServer s);
    }

    /** A handler; it returns the reply's data (Gson-able), or a Reply for a whole reply. */
    public interface Route {
        Object handle(Req r) throws Exception;
    }

    /** A refusal the app reads as retCode/message. */
    public static class Fail extends RuntimeException {
        final int mCode;

        public Fail(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    /** A whole reply, for the calls that put fields beside data (page, url, deviceList ...). */
    public static class Reply {
        public final JsonObject mBody = new JsonObject();

        public Reply(Object data) {
            mBody.addProperty("retCode", 0);
            mBody.addProperty("message", "ok");
            if (data != null) mBody.add("data", GSON.toJsonTree(data));
        }

        public Reply put(String key, Object value) {
            mBody.add(key, GSON.toJsonTree(value));
            return this;
        }
    }

    /** One request: its path, params (form, query or multipart text parts) and uploaded file. */
    public static class Req {
        public final String mPath;
        public final Map<String, String> mParams = new HashMap<>();
        public String mFileName;
        public byte[] mFile;

        Req(String path) {
            mPath = path;
        }

        public String get(String key) {
            return mParams.get(key);
        }

        /** A param the call can't do without; its absence is a refusal. */
        public String need(String key) {
            String v = mParams.get(key);
            if (v == null || v.isEmpty()) throw new Fail(1001, "missing " + key);
            return v;
        }

        public int num(String key, int def) {
            try {
                return Integer.parseInt(mParams.get(key).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Route> mRoutes = new HashMap<>();
    private final Map<String, List<JsonObject>> mTables = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private long mNextId = 1000;
    private HttpServer mHttp;
    private ExecutorService mPool;

    public CloudServer() {
        new AccountRoutes().register(this);
        new DeviceRoutes().register(this);
        new WatchAppRoutes().register(this);
        new SportRoutes().register(this);
        new PlanRoutes().register(this);
        new IotRoutes().register(this);
        new SocialRoutes().register(this);
        new YuebaRoutes().register(this);
        new ChatRoutes().register(this);
        route("/test/codes", r -> {
            JsonArray codes = new JsonArray();
            for (JsonObject c : all("code", "target", r.need("target"))) codes.add(c.get("code"));
            return codes;
        });
        route("/files/", r -> {
            byte[] file = mFiles.get(r.mPath.substring("/files/".length()));
            if (file == null) throw new Fail(-404, "no file " + r.mPath);
            return file;
        });
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = new CloudServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("cloud stand-in at " + s.url());
    }

    public CloudServer start(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::serve);
        mPool = Executors.newCachedThreadPool();
        mHttp.setExecutor(mPool);
        mHttp.start();
        return this;
    }

    public void stop() {
        mHttp.stop(0);
        mPool.shutdownNow();
    }

    /** The base URL, e.g. http://127.0.0.1:PORT (the value of the setting ferace.cloud.url). */
    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /** Adds a route; a path ending in '/' takes every path below it. */
    public void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    // ---- store: named tables of JSON rows, each with a string "id" ----

    public synchronized List<JsonObject> table(String name) {
        return mTables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public synchronized String nextId() {
        return String.valueOf(++mNextId);
    }

    public synchronized JsonObject insert(String table, JsonObject row) {
        if (!row.has("id")) row.addProperty("id", nextId());
        table(table).add(row);
        return row;
    }

    /** The rows whose fields equal the given key/value pairs (all of them). */
    public synchronized List<JsonObject> all(String table, String... kv) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : table(table)) {
            boolean ok = true;
            for (int i = 0; ok && i < kv.length; i += 2) ok = kv[i + 1] != null && kv[i + 1].equals(str(row, kv[i]));
            if (ok) out.add(row);
        }
        return out;
    }

    public synchronized JsonObject find(String table, String... kv) {
        List<JsonObject> rows = all(table, kv);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Queues a push for a user (table "push", rows {userid,msg}); the push channel drains it. */
    public synchronized void push(String userId, JsonObject msg) {
        JsonObject row = new JsonObject();
        row.addProperty("userid", userId);
        row.add("msg", msg);
        insert("push", row);
        notifyAll();
    }

    /** Stores an uploaded file and gives its URL. */
    public synchronized String saveFile(String name, byte[] bytes) {
        return url() + keepFile(name, bytes);
    }

    /** Stores a file and gives its path here (/files/..), which a catalogue seeded before start() can hold. */
    public synchronized String keepFile(String name, byte[] bytes) {
        String key = nextId() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        mFiles.put(key, bytes);
        return "/files/" + key;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    public static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    public static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** One page of a list, with the page block the app reads. */
    public static Reply page(List<?> rows, Req r) {
        int size = Math.max(1, r.num("pageSize", 10)), cur = Math.max(1, r.num("curPage", 1));
        int from = Math.min(rows.size(), (cur - 1) * size), to = Math.min(rows.size(), from + size);
        return new Reply(new ArrayList<>(rows.subList(from, to))).put("page", obj("curPage", cur,
                "pageSize", size, "totalPage", (rows.size() + size - 1) / size, "counts", rows.size()));
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Route route = mRoutes.get(path);
        if (route == null && path.startsWith("/files/")) route = mRoutes.get("/files/");
        int status = 200;
        byte[] out;
        try {
            if (route == null) throw new Fail(-404, "no route " + path);
            Req r = new Req(path);
            parseForm(ex.getRequestURI().getRawQuery(), r);
            readBody(ex, r);
            Object result;
            synchronized (this) {
                result = route.handle(r);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
            } else {
                JsonObject body = result instanceof Reply ? ((Reply) result).mBody : new Reply(result).mBody;
                out = ascii(GSON.toJson(body));
            }
        } catch (Fail f) {
            status = f.mCode == -404 ? 404 : 200;
            out = ascii(GSON.toJson(obj("retCode", f.mCode, "message", f.getMessage())));
        } catch (Exception e) {
            status = 500;
            out = ascii(GSON.toJson(obj("retCode", 500, "message", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] ascii(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 128) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void parseForm(String raw, Req r) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            r.mParams.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void readBody(HttpExchange ex, Req r) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        byte[] body = buf.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r);
        }
    }

    /** Multipart parts: text ones become params, the part with a filename is the file. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep);
            String value = part.substring(sep + 4, Math.max(sep + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                r.mFileName = file.group(1);
                r.mFile = bytes;
            } else {
                r.mParams.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
