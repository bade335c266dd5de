package com.talronix.pepoandroid.volley.toolbox;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.talronix.pepoandroid.volley.RequestQueue;

import java.io.File;
import java.util.Comparator;

/**
 * Builds and starts the app's request queues, as Volley.newRequestQueue does.
 */
public class Volley {

    public static RequestQueue newRequestQueue(Context context, BaseHttpStack stack) {
        return newRequestQueue(context, stack, null);
    }

    /**
     * With a comparator the queue serves its requests in the comparator's order.
     */
    public static RequestQueue newRequestQueue(Context context, BaseHttpStack stack, Comparator<Request<?>> comparator) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(stack), comparator);
        queue.start();
        return queue;
    }
}
