// Stand-in for the app's GL video filter processor (helpers.videoprocessor), whose sources are not
// in the tree and which needs a device's codecs and GPU. No filter is drawn: the input video is
// copied to a new file beside it, progress 100 is reported (code 101), and the copy's path is
// returned.
package com.talronix.pepoandroid.helpers.videoprocessor;

import android.os.Bundle;

import com.talronix.pepoandroid.helpers.videoprocessor.Filters.GpuFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomVideoProcessor {
    public String process(File input, GpuFilter filter, int rotation, FilterProcessorResultReceiver receiver,
                          boolean isFinalOverlayFilter) throws IOException {
        File output = new File(input.getParentFile(), "filtered_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        if (receiver != null) {
            Bundle progress = new Bundle();
            progress.putInt("progress_percentage", 100);
            progress.putBoolean("isFinalOverlayFilter", isFinalOverlayFilter);
            receiver.send(101, progress);
        }
        return output.getAbsolutePath();
    }
}
