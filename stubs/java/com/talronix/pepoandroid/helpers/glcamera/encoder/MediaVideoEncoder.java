// Stand-in for the app's GL camera video encoder (helpers.glcamera.encoder); see MediaEncoder.
package com.talronix.pepoandroid.helpers.glcamera.encoder;

public class MediaVideoEncoder extends MediaEncoder {
    public MediaVideoEncoder(VideoMuxer muxer, Listener listener, int width, int height) {
        super(muxer, listener);
    }
}
