// Stand-in for the app's GL video filters (helpers.videoprocessor.Filters), whose sources are not
// in the tree and which need a GPU: the filters only name the effect; CustomVideoProcessor draws none.
package com.talronix.pepoandroid.helpers.videoprocessor.Filters;

public abstract class GpuFilter {
}
