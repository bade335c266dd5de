/*
 * Forwards in-app broadcasts to a callback that the receiver holds only through a weak reference.
 * The constructor builds an empty IntentFilter and lets the callback add its actions through
 * setBroadcastReceiverIntentFilterActions. It then registers with LocalBroadcastManager, so
 * creating the object is enough to start receiving. onReceive hands each intent to
 * onBroadcastReceive unless the callback has been garbage-collected or unregister has set the
 * unregistered flag. Calling register again clears that flag.
 */
package com.talronix.pepoandroid.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public class PepoBroadcastReceiver extends BroadcastReceiver {
    /**
     * Weak so the receiver does not keep the callback alive; once the callback is collected,
     * getListener yields null and broadcasts are dropped.
     */
    protected WeakReference<Callback> listenerRef;
    protected Callback getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }


    protected void setListener(Callback listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    protected IntentFilter intentFilter = null;

    protected IntentFilter getIntentFilter() {
        return intentFilter;
    }

    protected void setIntentFilter(IntentFilter intentFilter) {
        this.intentFilter = intentFilter;
    }
    protected boolean unregistered = false;  // ensure this false as default
    protected boolean isUnregistered() {
        return unregistered;
    }
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(PepoBroadcastReceiver.this);
        // The flag is set after unregistering, so any delivery that still reaches onReceive is
        // ignored.
        unregistered = true;
    }
    public void register(Context context) {
        unregistered = false;
        LocalBroadcastManager.getInstance(context).registerReceiver(PepoBroadcastReceiver.this, intentFilter);
    }

    public static String defaultId = "-1";

    public interface Callback {
        void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter);
        void onBroadcastReceive(Context context, Intent intent);
    }

    protected void applyFilterActions(IntentFilter intentFilter) {
        Callback listener = getListener();
        if (listener != null) listener.setBroadcastReceiverIntentFilterActions(intentFilter);
    }
    private void initialize(Callback callback) {
        this.setListener(callback);
        this.setIntentFilter(new IntentFilter());
    }

    public PepoBroadcastReceiver(Callback callback, Context context) {
        this.initialize(callback);
        // The callback must add its actions before register runs, because LocalBroadcastManager
        // reads the filter's actions when the receiver is registered.
        this.applyFilterActions(this.getIntentFilter());
        this.register(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Callback listener = getListener();
        final String intentAction = intent.getAction();
        if (listener == null || isUnregistered()) {
            Log.d("PBReceiver", "ignoring intentAction = "+intentAction + " isUnregistered() = "+(isUnregistered() ? "true" : "false"));
            return;
        }
        listener.onBroadcastReceive(context, intent);
    }
}
