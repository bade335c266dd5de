// Stand-in for the app's GL camera encoders (helpers.glcamera.encoder), whose sources are not in
// the tree and which need a device's codecs and GPU. An encoder records nothing: it joins its
// muxer and reports prepared and stopped when the muxer does.
package com.talronix.pepoandroid.helpers.glcamera.encoder;

public abstract class MediaEncoder {
    public interface Listener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    final Listener listener;

    MediaEncoder(VideoMuxer muxer, Listener listener) {
        this.listener = listener;
        muxer.addEncoder(this);
    }
}
