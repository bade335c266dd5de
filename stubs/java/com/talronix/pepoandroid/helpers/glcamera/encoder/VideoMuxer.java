// Stand-in for the app's GL camera muxer (helpers.glcamera.encoder), whose sources are not in the
// tree and which needs a device's codecs. Nothing is recorded or written: prepare() reports each
// encoder prepared; after stopRecording() the encoders report stopped and then the listener hears
// onEncoderStopped, later on the main thread, as the real encoder threads would.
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

    public VideoMuxer(String outputPath) {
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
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
        });
    }
}
