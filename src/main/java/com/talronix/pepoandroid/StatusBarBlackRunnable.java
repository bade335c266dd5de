package com.talronix.pepoandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.WindowManager;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

/**
 * Same status bar change as setStatusBarBlue(), but black. Set activity before running, and run it only on
 * Lollipop or later.
 */
class StatusBarBlackRunnable implements Runnable {
    BaseNavigationActivity activity;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void run() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ResourceHelper.getColorValue(R.color.black));
    }

}
