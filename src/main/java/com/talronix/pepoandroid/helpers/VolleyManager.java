/*
 * Owns the app's shared HTTP plumbing. init builds a general request queue, a second queue that
 * serves newer requests first, and an image loader on that second queue. All of them run over one
 * OkHttp client with a cookie jar. init must run before getRequestQueue, which throws otherwise,
 * and getImageLoader returns null until then.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Context;

import com.talronix.pepoandroid.pojos.network.OkHttpStack;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.requests.BitmapRequest;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.pepoandroid.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.util.Comparator;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class VolleyManager {
    private static RequestQueue volleyQueue;
    private static RequestQueue sortedQueue;
    private static ImageLoader imageLoader;
    /**
     * CookieHandler.getDefault() is read once when the class loads, so a default handler installed
     * afterwards is not used by these queues.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault())).build();

    public static void init(Context context) {
        volleyQueue = Volley.newRequestQueue(context, new OkHttpStack(httpClient));
        sortedQueue = Volley.newRequestQueue(context, new OkHttpStack(httpClient), new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                // Every request on the sorted queue must be a BitmapRequest, or the cast throws
                // ClassCastException.
                return compareRequests((Request<?>) o1, (Request<?>) o2);
            }

            // Requests created later are served first.
            private int compareRequests(Request<?> lhs, Request<?> rhs) {
                // Example: lhs created at 200 and rhs at 100 gives 100 > 0, so -1 puts lhs first.
                // Equal times give 1, never 0.
                return (((BitmapRequest) lhs).getCreatedAt() - ((BitmapRequest) rhs).getCreatedAt()) > 0 ? -1 : 1;
            }
        });
        imageLoader = new ImageLoader(sortedQueue, AppGlobals.memoryCache);
    }

    public static RequestQueue getRequestQueue() {
        if (volleyQueue != null) {
            return volleyQueue;
        } else {
            throw new IllegalStateException("Not initialized");
        }

    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }
}
