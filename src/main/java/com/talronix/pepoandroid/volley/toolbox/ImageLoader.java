/*
 * Volley's ImageLoader, wired to the app's RequestQueue and to a cache that can remove entries.
 * Image fetches go through Volley's get, which calls makeImageRequest to build BitmapRequests
 * decoded as RGB_565; each result or error goes back to Volley under the cache key it passed in.
 * The extra calls write to the cache or remove from it under keys in Volley's own format, and
 * cancelling is passed on to the queue.
 */
package com.talronix.pepoandroid.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.pepoandroid.volley.requests.BitmapRequest;

import java.util.Map;

/**
 * Volley's ImageLoader whose requests are BitmapRequests, with the copy's extra calls.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
    private final RequestQueue queue;
    private final com.talronix.pepoandroid.volley.toolbox.ImageCache cache;

    public ImageLoader(RequestQueue queue, com.talronix.pepoandroid.volley.toolbox.ImageCache cache) {
        super(queue, cache);
        this.queue = queue;
        this.cache = cache;
    }

    public interface ImageListener extends com.android.volley.toolbox.ImageLoader.ImageListener {
        void onResponseHeaders(ImageContainer response, Map<String, String> headers);
    }

    public interface ImageResponseListener extends ImageListener {
    }

    public ImageContainer loadImage(String requestUrl, ImageListener listener) {
        return get(requestUrl, listener);
    }

    /**
     * Puts a bitmap in the cache under the key a get(url, listener, maxWidth, maxHeight,
     * scaleType) looks up.
     */
    public void cacheBitmap(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap bitmap) {
        // This must match Volley's cache-key layout, or a later get with the same size and scale
        // type would miss this bitmap; a width of 300 and a height of 0 give a key starting
        // "#W300#H0#S".
        cache.putBitmap("#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + requestUrl, bitmap);
    }

    public void invalidateCache(String requestUrl) {
        cache.removeBitmap(requestUrl);
        // Removes the raw url and the key that an unsized get(url, listener) uses (0 by 0,
        // CENTER_INSIDE); bitmaps cached under other sizes or scale types stay.
        cache.removeBitmap("#W" + 0 + "#H" + 0 + "#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + requestUrl);
    }

    public void cancelPendingRequests() {
        queue.cancelPendingRequests();
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        return new BitmapRequest(requestUrl, null, null, new Response.ResponseListener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        }, null);
    }
}
