// Stand-in for the app's GL tone-curve video filter (helpers.videoprocessor.Filters); see GpuFilter.
// The curve file is not read, only closed.
package com.talronix.pepoandroid.helpers.videoprocessor.Filters;

import java.io.IOException;
import java.io.InputStream;

public class ToneCurveFilter extends GpuFilter {
    public void loadCurve(InputStream input) {
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }
}
