// Stand-in for the Google AdWords Conversion Tracking SDK (GoogleConversionTrackingSdk jar);
// the app's obfuscated name for it was com.google.ads.conversiontracking.b. Reports are only
// logged; nothing is sent to Google.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public final class AdWordsConversionReporter {
    private static final String TAG = "AdWordsConversion";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.d(TAG, "conversion " + conversionId + " " + label + " " + value + " repeatable=" + isRepeatable);
    }

    public static boolean registerReferrer(Context context, Uri uri) {
        Log.d(TAG, "referrer " + uri);
        return false;
    }
}
