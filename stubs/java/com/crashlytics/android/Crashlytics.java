// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), not served here:
// breadcrumbs and keys go to the log; nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }
}
