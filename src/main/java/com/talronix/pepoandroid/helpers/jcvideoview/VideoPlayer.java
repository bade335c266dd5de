/*
 * Wraps one Android MediaPlayer for video playback. startPlayback discards the current player,
 * builds a fresh one for the given URI and headers, registers this object for its events and
 * starts asynchronous preparation. Each player callback is forwarded in simplified form to the
 * listener field, if one is set. The video size is cached in videoWidth and videoHeight. A shared
 * instance comes from getInstance, but the public constructor also allows separate ones.
 */
package com.talronix.pepoandroid.helpers.jcvideoview;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {


    /**
     * Dimensions from the last size-change event. Both are reset to 0 when a new source starts, so
     * 0 means not yet known.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    /**
     * Receives every forwarded event. Each callback checks it for null, so events are dropped when
     * it is unset.
     */
    public Listener listener;
    public Listener auxListener;

    /**
     * Replaced on each startPlayback call after the old object is released, so a reference kept
     * from before then points to a released player.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public int bufferPercent;

    private static VideoPlayer _instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static VideoPlayer getInstance() {

        if (_instance == null) {
            _instance = new VideoPlayer();
        }
        return _instance;
    }


    public VideoPlayer() {

    }


    /**
     * Does nothing when videoPath is null or empty, and the current player is left untouched.
     * Otherwise the old player is released before a new one is built, since a MediaPlayer holds
     * native resources until release.
     */
    public void startPlayback(Context context, String videoPath, Map<String, String> headerMap) {

        if (!TextUtils.isEmpty(videoPath)) {
            try {

                videoWidth = 0;
                videoHeight = 0;

                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(context, Uri.parse(videoPath), headerMap);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                // Preparation runs in the background. Playback can begin only after onPrepared,
                // and that arrives through listener.onPrepared.
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                // A data source failure goes through the same listener.onError path as player
                // errors, with MEDIA_ERROR_UNKNOWN as what and MEDIA_ERROR_IO as extra.
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }


        }


    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        if (listener != null) {
            listener.onPrepared();
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (listener != null) {
            listener.onSeekComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onError(what, extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with an
        // onCompletion call.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Reads the size back from the player rather than from the width and height arguments. The
        // listener is notified without values and must read videoWidth and videoHeight itself.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        if (listener != null) {
            listener.onVideoSizeChanged();
        }
    }


    /**
     * Listener, callbacks for the VideoPlayer, events like on Error, on prepared,on completion...
     */
    interface Listener {
        void onStart();

        void onPrepared();

        void onBufferingUpdate(int percent);

        void onSeekComplete();

        void onError(int what, int extra);

        void onCompletion();

        void onVideoSizeChanged();

        void onReset();
    }


}
