// Stand-in for the app's GL video filter processor (helpers.videoprocessor), whose sources are not
// in the tree and which needs a device's codecs and GPU: passes the processor's progress results
// (code 101) to the listener.
package com.talronix.pepoandroid.helpers.videoprocessor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

public class FilterProcessorResultReceiver extends ResultReceiver {
    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    private WeakReference<ResultListener> listenerRef = new WeakReference<>(null);

    public FilterProcessorResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListenerRef(ResultListener listener) {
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
