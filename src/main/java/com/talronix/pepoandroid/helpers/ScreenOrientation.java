/*
 * Forces a given activity into portrait by setting its requested screen orientation.
 */
package com.talronix.pepoandroid.helpers;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ScreenOrientation {

    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
