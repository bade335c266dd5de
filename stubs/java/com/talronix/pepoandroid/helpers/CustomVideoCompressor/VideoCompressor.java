// Stand-in for the app's video compressor (helpers.CustomVideoCompressor, android-transcoder style),
// whose sources are not in the tree and which needs a device's codecs. No transcoding: the input
// is copied to the output, then the listener hears progress 1.0 and completion.
package com.talronix.pepoandroid.helpers.CustomVideoCompressor;

import com.talronix.pepoandroid.helpers.CustomVideoCompressor.format.FormatStrategy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoCompressor {
    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private static final VideoCompressor INSTANCE = new VideoCompressor();

    private VideoCompressor() {
    }

    public static VideoCompressor getInstance() {
        return INSTANCE;
    }

    public void compress(String inputPath, String outputPath, FormatStrategy strategy, Listener listener) throws IOException {
        try (InputStream in = new FileInputStream(inputPath); OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        listener.onProgress(1.0);
        listener.onCompleted();
    }
}
