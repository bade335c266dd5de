// Stand-in for the app's GL grayscale video filter (helpers.videoprocessor.Filters); see GpuFilter.
package com.talronix.pepoandroid.helpers.videoprocessor.Filters;

public class GrayscaleFilter extends GpuFilter {
}
