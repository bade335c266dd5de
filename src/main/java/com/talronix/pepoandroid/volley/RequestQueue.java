package com.talronix.pepoandroid.volley;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Volley's queue, optionally ordered by a Comparator: then requests wait in their own queue in
 * that order and go straight to the network.
 */
public class RequestQueue extends com.android.volley.RequestQueue {
    private final Network network;
    private final PriorityBlockingQueue<Request<?>> sortedQueue;

    public RequestQueue(Cache cache, Network network, Comparator<Request<?>> comparator) {
        super(cache, network);
        this.network = network;
        sortedQueue = comparator == null ? null : new PriorityBlockingQueue<Request<?>>(11, comparator);
    }

    @Override
    public void start() {
        if (sortedQueue == null) {
            super.start();
            return;
        }
        for (int i = 0; i < 4; i++) {
            new NetworkDispatcher(sortedQueue, network, getCache(), getResponseDelivery()).start();
        }
    }

    @Override
    public <T> Request<T> add(Request<T> request) {
        if (sortedQueue == null) {
            return super.add(request);
        }
        request.setRequestQueue(this);
        request.setSequence(getSequenceNumber());
        sortedQueue.add(request);
        return request;
    }

    /**
     * Takes the requests still waiting off the sorted queue and fails them, so their listeners
     * (and an ImageLoader's batch) are released.
     */
    public void cancelPendingRequests() {
        Request<?> request;
        while (sortedQueue != null && (request = sortedQueue.poll()) != null) {
            request.deliverError(new com.android.volley.VolleyError("cancelled"));
        }
    }
}
