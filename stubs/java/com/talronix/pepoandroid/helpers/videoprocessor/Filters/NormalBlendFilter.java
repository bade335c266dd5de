// Stand-in for the app's GL normal-blend overlay video filter (helpers.videoprocessor.Filters); see GpuFilter.
package com.talronix.pepoandroid.helpers.videoprocessor.Filters;

public class NormalBlendFilter extends OverlayFilter {
}
