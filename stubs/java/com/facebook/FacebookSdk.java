// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-core), not served here:
// records whether sdkInitialize was called; no Facebook server is contacted.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }
}
