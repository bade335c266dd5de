// Stand-in for the Google AdWords Conversion Tracking SDK (GoogleConversionTrackingSdk jar);
// the app's obfuscated name for it was com.google.ads.conversiontracking.a. Only logged.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {
    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.d("AdWordsConversion", "automated usage reporting " + conversionId);
    }
}
