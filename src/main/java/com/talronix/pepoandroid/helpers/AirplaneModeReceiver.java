/*
 * Turns airplane-mode broadcasts into connectivity changes: when the action matches, it reads the
 * global airplane setting and passes its inverse to
 * ConnectivityReceiver.notifyConnectivityChanged. One lazily built instance is shared through
 * getInstance.
 */
package com.talronix.pepoandroid.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

public class AirplaneModeReceiver extends BroadcastReceiver {
    private String action;
    private boolean airplaneModeOn;
    public static AirplaneModeReceiver instance;

    /**
     * Creates the instance on first call without synchronization.
     */
    public static AirplaneModeReceiver getInstance() {
        if (instance == null) {
            instance = new AirplaneModeReceiver();
        }
        return instance;
    }

    private AirplaneModeReceiver() {

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            action = intent.getAction();
            // The action is compared ignoring case, after the intent itself is checked for null.
            if (action.equalsIgnoreCase("android.intent.action.AIRPLANE_MODE")) {
                Log.e("Airplane Mode", "Airplane mode changed");
                airplaneModeOn = isAirplaneModeOn(context);
                // Airplane mode on is sent as disconnected and off as connected, whatever the real
                // network state.
                ConnectivityReceiver.notifyConnectivityChanged(!airplaneModeOn);
            }
        }
    }


    public boolean isAirplaneModeOn(Context context) {

        // A missing setting reads as 0, which counts as off; any non-zero value counts as on.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }
}
