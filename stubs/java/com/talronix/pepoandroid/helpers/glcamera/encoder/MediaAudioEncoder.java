// Stand-in for the app's camera audio encoder (helpers.glcamera.encoder); see MediaEncoder.
package com.talronix.pepoandroid.helpers.glcamera.encoder;

public class MediaAudioEncoder extends MediaEncoder {
    public MediaAudioEncoder(VideoMuxer muxer, Listener listener) {
        super(muxer, listener);
    }
}
