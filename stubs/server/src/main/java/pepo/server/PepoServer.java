// Stand-in for the app's backend (its HTTP API under /api/v1 and its socket server), which can't be had.
// Binds 127.0.0.1 only. Settings: pepo.port / PEPO_PORT (HTTP, default 8080),
// pepo.socket.port / PEPO_SOCKET_PORT (socket, default 8081); port 0 picks a free port;
// pepo.state / PEPO_STATE (optional state file: loaded on start, saved after each change and on stop).
// HTTP on Netty's codec (NettyHttp), the handlers written against com.sun.net.httpserver's HttpExchange.
package pepo.server;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.GZIPInputStream;

public class PepoServer {
    public interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, String[] parts, int wild, Handler h) {}

    /** Endpoints answered without a session; all others answer HTTP 401 without one. */
    static final Set<String> OPEN = Set.of("user/login", "user/otp-verification", "user/resend-otp", "user/facebook-connect",
            "user/verify-fb-connect-params", "user/logout", "ads/app-launch-track", "config/validate-stop-words",
            "tag/search", "conversation/join-suggestion"); // the sign-up's interests and channels steps come before its log-in
    public final Store store = new Store();
    /** Optional state file (setting pepo.state / PEPO_STATE): loaded on start, saved after each change and on stop. */
    final StateFile state;
    private final List<Route> routes = new ArrayList<>();
    private int httpPort, socketPort;
    private NettyHttp http;
    SocketHub socket;

    public PepoServer(int httpPort, int socketPort) {
        this.httpPort = httpPort == 0 ? freePort() : httpPort;
        this.socketPort = socketPort == 0 ? freePort() : socketPort;
        store.base = "http://127.0.0.1:" + this.httpPort + "/";
        String sf = System.getProperty("pepo.state", System.getenv("PEPO_STATE"));
        state = new StateFile(store, sf == null || sf.isBlank() ? null : java.nio.file.Path.of(sf.trim()));
        AuthApi.register(this);
        UserApi.register(this);
        ConversationApi.register(this);
        MessageApi.register(this);
        FeedApi.register(this);
        SearchApi.register(this);
    }

    public static void main(String[] args) {
        PepoServer s = new PepoServer(setting("pepo.port", 8080), setting("pepo.socket.port", 8081)).start();
        System.out.println("Pepo server: " + s.baseUrl() + " (API base), socket port " + s.socketPort());
    }

    static int setting(String key, int def) {
        String v = System.getProperty(key, System.getenv(key.toUpperCase().replace('.', '_')));
        return v == null || v.isBlank() ? def : Integer.parseInt(v.trim());
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    public PepoServer start() {
        synchronized (store) { state.load(); }
        if (state.on()) Runtime.getRuntime().addShutdownHook(new Thread(() -> { synchronized (store) { state.save(); } }, "pepo-state"));
        http = new NettyHttp("127.0.0.1", httpPort, this::serve); // not the JDK's HttpServer: it now answers 400 to the app's "//api/v1/..."
        socket = new SocketHub(store, socketPort);
        store.hub = socket;
        socket.start();
        return this;
    }

    public void stop() {
        synchronized (store) { state.save(); }
        if (http != null) { http.stop(); http = null; }
        if (socket != null) { socket.stop(); socket = null; }
    }

    /** Base URL for the app's API setting, e.g. http://127.0.0.1:8080/ (the app appends api/v1/...). */
    public String baseUrl() { return store.base; }
    public int httpPort() { return httpPort; }
    public int socketPort() { return socketPort; }
    /** The last OTP made for a phone (e164 like +15551234567, or its trailing digits); null if none. */
    public String otpFor(String phone) { return store.otpFor(phone); }
    /** The state as JSON (the Store's fields, as in the state file), for tests to read what the server holds. */
    public String stateJson() { synchronized (store) { return state.json(); } }

    /** For tests (no endpoint): adds an engagement card for every user; json: its engagement_cards fields (payload, go_to) and
     *  image {image_url, width, height} for its background. Answers the card's id. */
    public String addEngagementCard(String json) {
        synchronized (store) {
            Store.Card c = store.new Card();
            c.row = new JSONObject(json);
            c.image = store.entity(new JSONObject().put("content_type", "image").put("payload", c.row.remove("image")));
            store.cards.put(c.id, c);
            return String.valueOf(c.id);
        }
    }

    void get(String pattern, Handler h) { add("GET", pattern, h); }
    void post(String pattern, Handler h) { add("POST", pattern, h); }
    private void add(String m, String pattern, Handler h) {
        String[] p = pattern.split("/");
        int w = 0;
        for (String s : p) if (s.startsWith("{")) w++;
        routes.add(new Route(m, p, w, h));
    }

    private Route match(String method, String[] segs, List<String> args) {
        Route best = null;
        for (Route r : routes) {
            if (!r.method.equals(method) || r.parts.length != segs.length) continue;
            boolean ok = true;
            for (int i = 0; ok && i < segs.length; i++) ok = r.parts[i].startsWith("{") || r.parts[i].equals(segs[i]);
            if (ok && (best == null || r.wild < best.wild)) best = r;
        }
        if (best != null) for (int i = 0; i < segs.length; i++) if (best.parts[i].startsWith("{")) args.add(segs[i]);
        return best;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            java.net.URI uri = ex.getRequestURI(); // "//api/v1/x" (base + "/api/...") parses as authority "api"
            String path = ((uri.getRawAuthority() == null ? "" : "/" + uri.getRawAuthority()) + uri.getRawPath()).replaceAll("/+", "/").replaceAll("^/|/$", "");
            String method = ex.getRequestMethod();
            if (path.startsWith("files/") && method.equals("GET")) { serveFile(ex, path.substring(6)); return; }
            if (path.startsWith("upload/") && method.equals("POST")) { upload(ex, path.substring(7)); return; }
            if (path.equals("config.json")) { send(ex, 200, new JSONObject().put("config", store.config()), null); return; }
            if (path.startsWith("verify-email/")) { synchronized (store) { store.verifyEmail(path.substring(13)); state.save(); } send(ex, 200, envelope(new JSONObject(), null), null); return; }
            if (path.equals("api/v1/image/resize") && method.equals("GET")) { resized(ex); return; }
            if (path.startsWith("settings/")) { SettingsPages.serve(this, ex, path.substring(9)); return; }
            if (!path.startsWith("api/v1/")) { send(ex, 404, err("not_found", "Not found", null, new JSONObject()), null); return; }
            List<String> args = new ArrayList<>();
            Route route = match(method, path.substring(7).split("/"), args);
            if (route == null) { send(ex, 404, err("unknown_endpoint", "Not found", null, new JSONObject()), null); return; }
            Req r = new Req(store, method, args, params(ex), cookies(ex));
            if (r.user == null && !OPEN.contains(String.join("/", route.parts))) { send(ex, 401, err("unauthorized", "Please log in again", null, null), null); return; }
            Object res;
            JSONObject body;
            int status = 200;
            synchronized (store) {
                try {
                    res = route.h.handle(r);
                    JSONObject data = res instanceof JSONObject o ? o : new JSONObject();
                    if (r.user != null && r.user.active) store.counts(data, r.user);
                    body = envelope(data, r.top);
                    if (!method.equals("GET")) state.save();
                } catch (ApiError e) {
                    status = e.status;
                    body = err(e.getMessage(), e.display, e.action, e.data);
                }
            }
            send(ex, status, body, r.setCookie);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, err("server_error", "Something went wrong", null, new JSONObject()), null);
        } finally { ex.close(); }
    }

    static JSONObject envelope(JSONObject data, JSONObject top) {
        JSONObject o = top == null ? new JSONObject() : top;
        return o.put("success", true).put("data", data);
    }

    static JSONObject err(String msg, String display, String action, JSONObject data) {
        JSONObject e = new JSONObject().put("msg", msg).put("display_text", display).put("display_heading", "Oops!");
        if (action != null) e.put("action", action);
        return new JSONObject().put("success", false).put("data", data == null ? new JSONObject() : data).put("err", e);
    }

    private static void send(HttpExchange ex, int status, JSONObject body, String cookie) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) { int i = c.indexOf('='); if (i > 0) m.put(c.substring(0, i).trim(), c.substring(i + 1).trim()); }
        return m;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    /** Query (Rails-style k[]=v, k[sub]=v) merged under the JSON body: the app sends GET params only in the query. */
    static JSONObject params(HttpExchange ex) throws IOException {
        JSONObject p = new JSONObject();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
            Object val = v.startsWith("{") || v.startsWith("[") ? parseJson(v) : v;
            if (k.endsWith("[]")) {
                k = k.substring(0, k.length() - 2);
                if (!(p.opt(k) instanceof JSONArray)) p.put(k, new JSONArray());
                p.getJSONArray(k).put(val);
            } else if (k.endsWith("]") && k.indexOf('[') > 0) {
                String sub = k.substring(k.indexOf('[') + 1, k.length() - 1);
                k = k.substring(0, k.indexOf('['));
                if (!(p.opt(k) instanceof JSONObject)) p.put(k, new JSONObject());
                p.getJSONObject(k).put(sub, val);
            } else p.put(k, val);
        }
        if (ex.getRequestMethod().equals("POST")) {
            String b = new String(body(ex), StandardCharsets.UTF_8).trim();
            if (b.startsWith("{")) { JSONObject o = new JSONObject(b); for (String k : o.keySet()) p.put(k, o.get(k)); }
        }
        return p;
    }

    private static Object parseJson(String v) {
        try { return v.startsWith("{") ? new JSONObject(v) : new JSONArray(v); } catch (Exception e) { return v; }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // Uploads: multipart/form-data POST to the post_url handed out by user/get-upload-params; the part named "file" is kept.
    private void upload(HttpExchange ex, String key) throws IOException {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int bi = ct.indexOf("boundary=");
        byte[] data = body(ex);
        Store.Upload u;
        synchronized (store) { u = store.uploads.get(key); }
        if (u == null || bi < 0) { send(ex, u == null ? 404 : 400, err("bad_upload", "Upload failed", null, null), null); ex.close(); return; }
        byte[] file = null;
        String type = null;
        String boundary = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(data, StandardCharsets.ISO_8859_1); // 1 byte per char: indexes match the bytes
        for (int at = text.indexOf(boundary); at >= 0; ) {
            int next = text.indexOf(boundary, at + boundary.length());
            if (next < 0) break;
            String part = text.substring(at + boundary.length(), next);
            int he = part.indexOf("\r\n\r\n");
            if (he > 0) {
                String head = part.substring(0, he).toLowerCase();
                if (head.contains("name=\"file\"")) {
                    int start = at + boundary.length() + he + 4, end = next - 2;
                    file = Arrays.copyOfRange(data, start, Math.max(start, end));
                    for (String line : head.split("\r\n")) if (line.startsWith("content-type:")) type = line.substring(13).trim();
                }
            }
            at = next;
        }
        if (file == null) { send(ex, 400, err("no_file", "Upload failed", null, null), null); ex.close(); return; }
        synchronized (store) { u.bytes = file; if (type != null) u.type = type; state.saveFile(key, file); state.save(); }
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    /** The app's image/resize?size=<key>&url=<encoded url> (ImageUrls): a stored file is served as it is (no resizing). */
    private void resized(HttpExchange ex) throws IOException {
        String url = params(ex).optString("url");
        String files = store.base + "files/";
        if (url.startsWith(files)) serveFile(ex, url.substring(files.length()).split("[?#]")[0]);
        else { send(ex, 404, err("not_found", "Not found", null, null), null); ex.close(); }
    }

    static final String AVATAR = "avatar/default.png";

    private static byte[] avatarPng() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, 0xB0BEC5);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void serveFile(HttpExchange ex, String rest) throws IOException {
        Store.Upload u;
        synchronized (store) { u = store.uploads.get(rest.split("/")[0]); }
        if (u == null && rest.equals(AVATAR)) { u = new Store.Upload(); u.type = "image/png"; u.bytes = avatarPng(); }
        if (u == null || u.bytes == null) { send(ex, 404, err("not_found", "Not found", null, null), null); ex.close(); return; }
        ex.getResponseHeaders().set("Content-Type", u.type);
        ex.sendResponseHeaders(200, u.bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(u.bytes); }
        ex.close();
    }
}
