/*
 * Adds playback callbacks to VideoView by overriding start and pause. Each override first runs the
 * superclass call and then notifies the listener. The listener fires on every call, including
 * repeated calls, and it also fires when the code calls start or pause itself.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells a listener when playback starts or pauses, from any caller.
 */
public class CustomVideoView extends VideoView {

    public interface PlayPauseListener {
        void onVideoStarted();

        void onVideoPaused();
    }

    /**
     * Only one listener is held; setting another replaces it, and null turns the callbacks off.
     */
    private PlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        // The superclass runs first, so the listener sees the state after the call.
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onVideoStarted();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onVideoPaused();
        }
    }
}
