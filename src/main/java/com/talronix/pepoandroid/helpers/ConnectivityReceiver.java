/*
 * Tracks network connectivity and passes changes to a single listener held weakly. On a
 * connectivity broadcast it reads the active network from ConnectivityManager, notifies the
 * listener, then starts the message retrial service when connected or stops it otherwise. The
 * static listener is shared with AirplaneModeReceiver, which calls notifyConnectivityChanged
 * directly. isConnected runs the same check on demand through the application context.
 */
package com.talronix.pepoandroid.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import java.lang.ref.WeakReference;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Weak so a listener can be collected without unregistering; starts as an empty reference so
     * get() returns null instead of failing.
     */
    public static WeakReference<ConnectivityListener> listener = new WeakReference<>(null);
    private static ConnectivityReceiver instance;

    public static ConnectivityReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
        }
        return instance;
    }

    private ConnectivityReceiver() {
    }

    public static void setListener(ConnectivityListener listener) {
        // Replaces any earlier listener, since only one is held; passing null clears it.
        ConnectivityReceiver.listener = new WeakReference<>(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, and no active network counts as
        // disconnected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        notifyConnectivityChanged(isConnected);

        // The retrial service follows the same flag that was sent to the listener.
        if(isConnected){
            CommonUtils.startMessageRetrialService(AppGlobals.application,null);
        }
        else{
            CommonUtils.stopMessageRetrialService(AppGlobals.application);
        }
    }

    public interface ConnectivityListener {

        /**
         * Implementation method for getting connectivity changes.
         *
         * @param isConnected whether device is connected to internet or not
         */
        void onConnectivityChanged(boolean isConnected);
    }

    public static void notifyConnectivityChanged(boolean connected) {
        // Read once into a local so the listener cannot be collected between the null check and
        // the call.
        ConnectivityListener current = listener.get();
        if (current != null) {
            current.onConnectivityChanged(connected);
        }
    }
        /**
         * Checks current connectivity state
         *
         * @return {@code TRUE} if connected else {@code FALSE}.
         */

    public static boolean isConnected() {

        // Uses the application instance's context so callers need no Context argument.
        ConnectivityManager cm = (ConnectivityManager)
                MyApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
