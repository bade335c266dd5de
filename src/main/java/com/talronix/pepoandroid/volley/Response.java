package com.talronix.pepoandroid.volley;

/**
 * The listener types of the app's Volley copy. Each one is also the served Volley's listener, so
 * the app's listeners go straight into com.android.volley requests.
 */
public class Response {

    public interface Listener<T> extends com.android.volley.Response.Listener<T> {
    }

    public interface ErrorListener extends com.android.volley.Response.ErrorListener {
    }

    /**
     * Listener given to the app's own request classes.
     */
    public static abstract class ResponseListener<T> implements Listener<T> {
    }

    /**
     * Told the bytes sent so far and the total while a request body is written.
     */
    public interface ProgressListener {
        void onProgress(long transferredBytes, long totalSize);
    }

    public interface BitmapProgressListener extends ProgressListener {
    }
}
