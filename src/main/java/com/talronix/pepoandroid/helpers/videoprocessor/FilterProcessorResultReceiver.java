/*
 * Forwards results to a listener held by weak reference, so results are dropped while no listener
 * is set or after it has been collected. When a Handler is passed, results arrive on its thread.
 */
package com.talronix.pepoandroid.helpers.videoprocessor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

/**
 * Passes the video filter processor's progress results (code 101) to the listener, which is held
 * weakly.
 */
public class FilterProcessorResultReceiver extends ResultReceiver {
    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    private WeakReference<ResultListener> listenerRef = new WeakReference<>(null);

    public FilterProcessorResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListenerRef(ResultListener listener) {
        // Replaces any earlier listener; passing null stops delivery.
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        ResultListener listener = listenerRef.get();
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }
}
