package com.talronix.pepoandroid.helpers;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Sizes of the screen's fixed chrome.
 */
public class ScreenInfo {

    /**
     * Status bar plus action bar height in pixels: the offset below which content starts.
     */
    public static int headerHeight = computeHeaderHeight();

    private static int computeHeaderHeight() {
        if (AppGlobals.application == null) {
            return 0;
        }
        Resources resources = AppGlobals.application.getResources();
        int height = 0;
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            height += resources.getDimensionPixelSize(statusBarId);
        }
        TypedValue value = new TypedValue();
        if (AppGlobals.application.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            height += TypedValue.complexToDimensionPixelSize(value.data, resources.getDisplayMetrics());
        }
        return height;
    }
}
