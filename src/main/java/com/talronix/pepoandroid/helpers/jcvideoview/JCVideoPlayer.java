/*
 * Drives a view's play state from taps and from the shared player's callbacks. A tap calls
 * prepareVideo, which resets the view that held playback, makes this view the listener and starts
 * the shared player; onPrepared then starts it and shows the pause icon. setStateAndUi is the one
 * place that turns a state into surface, icon and button visibility. The static helpers act on
 * whichever view is the listener at the time.
 */
package com.talronix.pepoandroid.helpers.jcvideoview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * A video player view on the shared VideoPlayer (one MediaPlayer for the app): a surface and a
 * start button that plays, pauses and resumes. The player that started playback last is the
 * VideoPlayer's listener; the full-screen activity takes over the playback with its own player.
 */
public class JCVideoPlayer extends FrameLayout implements VideoPlayer.Listener, View.OnClickListener, SurfaceHolder.Callback {

    /**
     * States are plain ints kept in currentState; subclasses and the full-screen launch pass them
     * on.
     */
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    /** True while the full-screen activity shows a player that took over the playback. */
    public static boolean fullScreenActive = false;

    public ImageView startButton;
    /**
     * Set on the view that the full-screen activity shows; handleBackPress only acts when it is
     * true.
     */
    public boolean inFullScreen = false;
    public boolean autoStart = false;

    protected FrameLayout surfaceContainer;
    protected JCResizeSurfaceView surfaceView;
    protected String url;
    protected Object[] objects;
    /**
     * onClick reads it to pick pause, resume or a fresh start, and onPrepared reads it to ignore
     * late callbacks.
     */
    protected int currentState = CURRENT_STATE_NORMAL;

    public JCVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        // Opaque black, so any area the surface does not cover stays black.
        setBackgroundColor(0xff000000);
        surfaceContainer = new FrameLayout(context);
        addView(surfaceContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(this);
        // 56dp converted to pixels; for example, at density 2.0 the button is 112 px square.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        addView(startButton, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setUp(String url, Object... objects) {
        this.url = url;
        this.objects = objects;
        // A new source always returns the view to NORMAL without touching the shared player.
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    /** Stops the shared playback, unless the full-screen player holds it. */
    public static void releaseAll() {
        // While full screen holds the playback this does nothing, so views behind it cannot stop
        // its video.
        if (!fullScreenActive) {
            VideoPlayer player = VideoPlayer.getInstance();
            player.mediaPlayer.reset();
            if (player.listener != null) {
                // The listener drops its surface and shows NORMAL again.
                player.listener.onReset();
            }
        }
    }

    /** The full-screen activity left the foreground: the playback pauses. */
    public static void onFullScreenPause() {
        VideoPlayer player = VideoPlayer.getInstance();
        // Only acts when the listener is a JCVideoPlayer in PLAYING; a paused or preparing
        // playback is left alone.
        if (player.listener instanceof JCVideoPlayer) {
            JCVideoPlayer listener = (JCVideoPlayer) player.listener;
            if (listener.currentState == CURRENT_STATE_PLAYING) {
                player.mediaPlayer.pause();
                listener.setStateAndUi(CURRENT_STATE_PAUSE);
            }
        }
    }

    public void setStateAndUi(int state) {
        currentState = state;
        switch (state) {
            case CURRENT_STATE_PREPARING:
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PAUSE:
                // The surface is added as soon as preparation starts, so the player has a display
                // before frames arrive. It stays during pause and is removed only by onError,
                // onCompletion and onReset.
                addSurfaceView();
                break;
            default:
                break;
        }
        startButton.setImageResource(state == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Hidden while preparing, so a tap cannot start a second preparation.
        startButton.setVisibility(state == CURRENT_STATE_PREPARING ? INVISIBLE : VISIBLE);
    }

    /** Back in full screen closes the full-screen activity, which stops the playback. */
    public void handleBackPress() {
        if (inFullScreen) {
            // Cleared first; otherwise releaseAll would see full screen as still active and leave
            // the playback running.
            fullScreenActive = false;
            releaseAll();
            ((Activity) getContext()).finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            VideoPlayer player = VideoPlayer.getInstance();
            switch (currentState) {
                case CURRENT_STATE_PLAYING:
                    player.mediaPlayer.pause();
                    setStateAndUi(CURRENT_STATE_PAUSE);
                    break;
                case CURRENT_STATE_PAUSE:
                    player.mediaPlayer.start();
                    setStateAndUi(CURRENT_STATE_PLAYING);
                    break;
                // NORMAL, AUTO_COMPLETE and ERROR all start again from the URL.
                default:
                    prepareVideo();
                    break;
            }
        }
    }

    protected void prepareVideo() {
        VideoPlayer player = VideoPlayer.getInstance();
        // The view that held the playback returns to NORMAL before this one takes over, so only
        // one view shows playing UI.
        if (player.listener != null && player.listener != this) {
            player.listener.onReset();
        }
        // Set before startPlayback so that the prepare, error and size callbacks reach this view,
        // and so that surfaceCreated attaches its display.
        player.listener = this;
        setStateAndUi(CURRENT_STATE_PREPARING);
        player.startPlayback(getContext(), url, new HashMap<String, String>());
        onStart();
    }

    private void addSurfaceView() {
        if (surfaceView == null) {
            surfaceView = new JCResizeSurfaceView(getContext());
            surfaceView.getHolder().addCallback(this);
            surfaceContainer.addView(surfaceView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    private void removeSurfaceView() {
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            surfaceContainer.removeView(surfaceView);
            surfaceView = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the current listener attaches its surface; a view whose surface appears after
        // another view took over leaves the display alone.
        if (VideoPlayer.getInstance().listener == this) {
            VideoPlayer.getInstance().mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPrepared() {
        // A prepare that finishes after the view has moved on, e.g. to NORMAL because another view
        // started, does not start playback.
        if (currentState != CURRENT_STATE_PREPARING) {
            return;
        }
        VideoPlayer.getInstance().mediaPlayer.start();
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    @Override
    public void onBufferingUpdate(int percent) {
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onError(int what, int extra) {
        removeSurfaceView();
        setStateAndUi(CURRENT_STATE_ERROR);
    }

    @Override
    public void onCompletion() {
        removeSurfaceView();
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
    }

    @Override
    public void onVideoSizeChanged() {
        if (surfaceView != null) {
            // A new video size lets the surface view measure itself again.
            surfaceView.requestLayout();
        }
    }

    @Override
    public void onReset() {
        removeSurfaceView();
        setStateAndUi(CURRENT_STATE_NORMAL);
    }
}
