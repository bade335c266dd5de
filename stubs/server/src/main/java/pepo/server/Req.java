// Part of the replacement backend server (stand-in for the app's API): one API call's parameters and session.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class Req {
    final Store store;
    final String method;
    final List<String> args;
    final JSONObject p;
    final Map<String, String> cookies;
    final Store.User user;
    /** Extra top-level keys of the answer (besides success/data/err). */
    JSONObject top;
    String setCookie;

    Req(Store store, String method, List<String> args, JSONObject p, Map<String, String> cookies) {
        this.store = store; this.method = method; this.args = args; this.p = p; this.cookies = cookies;
        synchronized (store) { this.user = store.userBySession(cookies.get(Store.COOKIE)); }
    }

    /** The logged-in user; an HTTP 401 when there is no session. */
    Store.User me() {
        if (user == null) throw new ApiError(401, "unauthorized", "Please log in again", null);
        return user;
    }
    long id() { return num(args.get(0)); }
    long id(int i) { return num(args.get(i)); }
    String s(String k) { Object o = p.opt(k); return o == null || o == JSONObject.NULL ? "" : String.valueOf(o).trim(); }
    boolean has(String k) { return !s(k).isEmpty(); }
    long l(String k) { return num(s(k)); }
    int i(String k) { return (int) l(k); }
    double d(String k) { try { return Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }
    boolean flag(String k) { String v = s(k); return v.equals("1") || v.equalsIgnoreCase("true"); }
    JSONArray a(String k) {
        Object o = p.opt(k);
        if (o instanceof JSONArray a) return a;
        if (o instanceof String s && s.startsWith("[")) return new JSONArray(s);
        JSONArray a = new JSONArray();
        if (o != null && !String.valueOf(o).isEmpty()) a.put(o);
        return a;
    }
    JSONObject o(String k) {
        Object o = p.opt(k);
        if (o instanceof JSONObject j) return j;
        if (o instanceof String s && s.startsWith("{")) return new JSONObject(s);
        return new JSONObject();
    }
    int page() { return Math.max(1, i("page")); }

    static long num(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }
}
