/*
 * Wraps an in-memory java.net cookie store and mirrors added cookies as JSON strings in a private
 * preferences file, keyed by name, domain and path. The constructor replays the saved entries into
 * the memory store and turns each stored expiry time back into a remaining max-age. Lookups read
 * only the memory store, while add, remove and removeAll write to both.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * The cookie store of the app's java.net.CookieManager, kept in the "cookies" preferences so that the
 * server's session cookie outlives the process: a logged-in user stays logged in after a restart, and a
 * 401 (ApiJsonRequest, SessionExpiredHandler) means the server really ended the session.
 */
public class PersistentCookieStore implements CookieStore {
    /**
     * Reading and matching are left to this store; the preferences are only used to rebuild it at
     * the next start.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        for (Object value : prefs.getAll().values()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(value));
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setHttpOnly(json.optBoolean("http_only"));
                cookie.setVersion(0);
                long expiresAt = json.optLong("expires_at", -1);
                if (expiresAt >= 0) {
                    // Stored expiries are absolute milliseconds, converted here to remaining
                    // seconds, e.g. an expiry 90 000 ms ahead gives a max-age of 90; entries that
                    // have already expired are skipped and not restored.
                    long left = (expiresAt - System.currentTimeMillis()) / 1000;
                    if (left <= 0) continue;
                    cookie.setMaxAge(left);
                }
                String uri = json.optString("uri", "");
                // An empty saved uri restores the cookie with no uri, matching how add saves a
                // null uri.
                store.add(uri.isEmpty() ? null : URI.create(uri), cookie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        SharedPreferences.Editor editor = prefs.edit();
        // Uses the same key as remove, so a cookie with the same name, domain and path overwrites
        // its earlier entry; a null domain becomes the text "null" in the key.
        String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
        if (cookie.getMaxAge() == 0) {
            editor.remove(key);
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("uri", uri == null ? "" : uri.getScheme() + "://" + uri.getAuthority());
                json.put("name", cookie.getName());
                json.put("value", cookie.getValue());
                json.put("domain", cookie.getDomain());
                json.put("path", cookie.getPath());
                json.put("secure", cookie.getSecure());
                json.put("http_only", cookie.isHttpOnly());
                // -1 marks a session cookie with no expiry; otherwise max-age seconds become an
                // absolute time, e.g. 3600 s saved at time T is stored as T + 3 600 000 ms.
                json.put("expires_at", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                editor.putString(key, json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the change is stored by the time add returns.
        editor.commit();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath()).commit();
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        prefs.edit().clear().commit();
        return store.removeAll();
    }
}
