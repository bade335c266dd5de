// Stand-in for the app's GL camera muxer (helpers.glcamera.encoder), whose sources are not in the
// tree and which needs a device's codecs. Nothing is recorded: prepare() reports each encoder
// prepared; stopRecording() writes an empty MP4 container (its ftyp box only) to the output path,
// then the encoders report stopped and the listener hears onEncoderStopped on the main thread
// 300 ms later, as the real encoder threads do once they have drained their buffers.
package com.talronix.pepoandroid.helpers.glcamera.encoder;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VideoMuxer {
    public interface Listener {
        void onEncoderStopped();
    }

    private final List<MediaEncoder> encoders = new ArrayList<>();
    private Listener listener;
    private final String outputPath;

    public VideoMuxer(String outputPath) {
        this.outputPath = outputPath;
    }

    void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void setOrientation(int orientation) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void prepare() {
        for (MediaEncoder encoder : encoders) {
            if (encoder.listener != null) {
                encoder.listener.onPrepared(encoder);
            }
        }
    }

    public void startRecording() {
    }

    public void stopRecording() {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(outputPath)) {
            out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0});
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (MediaEncoder encoder : encoders) {
                    if (encoder.listener != null) {
                        encoder.listener.onStopped(encoder);
                    }
                }
                if (listener != null) {
                    listener.onEncoderStopped();
                }
            }
        }, 300);
    }
}
