package com.talronix.pepoandroid.start;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The replacement server (stubs/server, pepo.server.PepoServer) started in this JVM, in a class loader of its own.
 * Why its own: under Robolectric every class a test names is loaded from android-all first, and android-all's
 * org.json is not the org.json the server is written against (no put(String, Collection), no toMap, ...). So the
 * server is compiled by the build (antrun execution "server": target/server-classes, target/server-classpath.txt)
 * and loaded here from those paths with the platform class loader as parent; only Strings cross over.
 */
public final class AppServer implements AutoCloseable {
    private final Object server;

    private AppServer(Object server) { this.server = server; }

    /** Starts a server on free ports of 127.0.0.1. */
    public static AppServer start() { return start(0, 0); }

    /** Starts a server on these ports of 127.0.0.1 (0: a free one); its state file is the setting pepo.state, if set. */
    public static AppServer start(int httpPort, int socketPort) {
        for (int attempt = 1; ; attempt++) {
            try {
                Class<?> c = loader().loadClass("pepo.server.PepoServer");
                Object s = c.getConstructor(int.class, int.class).newInstance(httpPort, socketPort);
                c.getMethod("start").invoke(s);
                return new AppServer(s);
            } catch (ReflectiveOperationException e) {
                // a free port is found before it is bound: with test JVMs side by side another socket may take it first
                Throwable t = e;
                while (t.getCause() != null && !(t instanceof java.net.BindException)) t = t.getCause();
                if (attempt < 3 && httpPort == 0 && socketPort == 0 && t instanceof java.net.BindException) continue;
                throw new IllegalStateException("could not start the replacement server", e);
            }
        }
    }

    /** The API base for the app's api.base setting, e.g. http://127.0.0.1:PORT/ */
    public String baseUrl() { return (String) call("baseUrl"); }

    /** The last OTP the server made for a phone (e164 or its trailing digits); null if none. */
    public String otpFor(String phone) { return (String) call("otpFor", phone); }

    public void stop() { call("stop"); }

    /** Adds an engagement card to every user's feed (json: its engagement_cards fields and image{image_url, width, height}); answers its id. */
    public String addEngagementCard(String json) { return (String) call("addEngagementCard", json); }

    /** What the server holds: its Store as JSON (users, convs, msgs, amas, ... keyed by id; see stubs/server Store). */
    public org.json.JSONObject state() {
        try {
            return new org.json.JSONObject((String) call("stateJson"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private final java.util.Map<String, String> sessions = new java.util.HashMap<>();

    /**
     * Calls the API over HTTP as the user with this phone (digits with the dialing code, e.g. "15550002222"; signed in
     * by OTP on first use, a new user if there is none): method GET/POST, path after api/v1/ (a query may follow),
     * json the POST body or null. Returns the answer's text (the envelope {success, data, err}). For other users' doings
     * and for reading what the server holds.
     */
    public String api(String phone, String method, String path, String json) {
        try {
            if (!sessions.containsKey(phone)) {
                String who = "{\"e164_phone_number\":\"+" + phone + "\",\"phone_no\":\"" + phone.substring(1) + "\",\"dialing_code\":\"+1\"";
                http(null, "POST", "user/login", who + "}");
                sessions.put(phone, "");
                sessions.put(phone, http(phone, "POST", "user/otp-verification", who + ",\"otp\":\"" + otpFor(phone) + "\"}"));
            }
            return http(phone, method, path, json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This user's photo (800x400, one colour) uploaded as the app uploads: an upload slot, then a multipart POST; answers its URL. */
    public String uploadPhoto(String phone, String name, int colour) throws Exception {
        org.json.JSONObject slot = new org.json.JSONObject(api(phone, "GET", "user/get-upload-params?images%5B%5D=" + name, null))
                .getJSONObject("data").getJSONObject("images").getJSONObject(name);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(800, 400, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes());
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, body);
        body.write("\r\n--b0--\r\n".getBytes());
        HTTP.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(slot.getString("post_url")))
                .header("Content-Type", "multipart/form-data; boundary=b0").POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                java.net.http.HttpResponse.BodyHandlers.discarding());
        return slot.getString("url");
    }

    /** One call; answers the session cookie instead of the text on the OTP step. */
    private String http(String phone, String method, String path, String json) throws IOException {
        // java.net.http, not HttpURLConnection: that one shares the app's default CookieHandler (its session cookie)
        java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(baseUrl() + "api/v1/" + path))
                .method(method, json == null ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(json));
        if (phone != null && !sessions.get(phone).isEmpty()) b.header("Cookie", sessions.get(phone));
        if (json != null) b.header("Content-Type", "application/json");
        java.net.http.HttpResponse<String> r;
        try {
            r = HTTP.send(b.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return path.equals("user/otp-verification") ? r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0] : r.body();
    }

    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newHttpClient();

    @Override public void close() { stop(); }

    private Object call(String name, Object... args) {
        try {
            for (Method m : server.getClass().getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(server, args);
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("server call " + name + " failed", e);
        }
    }

    private static ClassLoader loader;

    private static synchronized ClassLoader loader() {
        if (loader != null) return loader;
        File cpFile = new File(System.getProperty("pepo.server.classpath", "target/server-classpath.txt"));
        String text;
        try {
            text = Files.readString(cpFile.toPath()).trim();
        } catch (IOException e) {
            throw new IllegalStateException("no " + cpFile + ": it is written by the build (mvn test-compile or later)", e);
        }
        List<URL> urls = new ArrayList<>();
        try {
            for (String p : text.split(File.pathSeparator)) if (!p.isBlank()) urls.add(new File(p.trim()).toURI().toURL());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return loader = new URLClassLoader("pepo-server", urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }
}
