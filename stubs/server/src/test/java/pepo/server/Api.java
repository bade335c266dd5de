// Test client for the replacement backend server: sends requests the way the app does (query like
// ApiJsonRequest.appendQueryParams for GET, JSON body for POST, session cookie kept).
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

class Api {
    final PepoServer server;
    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    int status;
    long userId;

    Api(PepoServer server) { this.server = server; }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    JSONObject get(String path, Object... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        JSONObject p = obj(kv);
        for (String k : p.keySet()) {
            Object v = p.get(k);
            if (v instanceof JSONArray a) for (Object x : a) q.append('&').append(k).append("[]=").append(enc(x));
            else if (v instanceof JSONObject o) for (String s : o.keySet()) q.append('&').append(k).append('[').append(s).append("]=").append(enc(o.get(s)));
            else q.append('&').append(k).append('=').append(enc(v));
        }
        return send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path + (q.length() > 0 ? "?" + q.substring(1) : ""))).GET());
    }

    JSONObject post(String path, Object... kv) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(obj(kv).toString())));
    }

    /** The data of a successful answer. */
    JSONObject ok(JSONObject res) {
        assertTrue(res.toString(), res.getBoolean("success"));
        return res.getJSONObject("data");
    }

    private JSONObject send(HttpRequest.Builder b) throws Exception {
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        status = r.statusCode();
        return new JSONObject(r.body());
    }

    private static String enc(Object o) { return URLEncoder.encode(String.valueOf(o), StandardCharsets.UTF_8); }

    /** Signs up by phone with the OTP the server logged, and sets a name. */
    Api signUp(String phone, String name) throws Exception {
        Object[] ph = {"phone_no", phone, "dialing_code", "+1", "country_code", "US", "intent", "signup"};
        ok(post("api/v1/user/login", ph));
        JSONObject d = ok(post("api/v1/user/otp-verification", append(ph, "otp", server.otpFor("+1" + phone))));
        userId = d.getJSONObject("user").getLong("id");
        ok(post("api/v1/user/update-profile", "full_name", name));
        return this;
    }

    static Object[] append(Object[] a, Object... more) {
        Object[] r = java.util.Arrays.copyOf(a, a.length + more.length);
        System.arraycopy(more, 0, r, a.length, more.length);
        return r;
    }
}
