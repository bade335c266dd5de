// Stand-in for the app's GL overlay video filter (helpers.videoprocessor.Filters); see GpuFilter.
// The overlay picture is not drawn.
package com.talronix.pepoandroid.helpers.videoprocessor.Filters;

import android.graphics.Bitmap;

public abstract class OverlayFilter extends GpuFilter {
    public void setOverlayBitmap(Bitmap bitmap) {
    }
}
