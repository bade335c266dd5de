/*
 * Plays a single video full screen, starting at the seek_time passed in the intent, from a cached
 * file when one exists or from the URL otherwise. A tap on the surface toggles between pausing,
 * which shows the controller and close button, and resuming, which hides them. Leaving by back,
 * the close button or the full-screen toggle returns the message id, the current position and the
 * playing state as the result. Pausing the activity saves the position and stops playback, and
 * resuming restarts it from that point. A nested listener sets the player background from a loaded
 * thumbnail or a base64 header thumbnail, resizing large bitmaps off the UI thread.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.VolleyError;
import com.talronix.pepoandroid.customview.MediaControllerView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.util.Map;

public class FullScreenVideoPlayerActivity extends BaseActivity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener , View.OnClickListener, View.OnTouchListener,
        MediaControllerView.MediaPlayerControl{

    private String videoUrl = null;
    private String imageUrl;
    private RelativeLayout contentFrame;
    VideoView videoView;
    /**
     * The position saved on a tap-pause and sought to on the next tap-resume.
     */
    private int seekPosition = 0;
    /**
     * The start position from the intent, in milliseconds as used by VideoView.seekTo, updated
     * from the player on each pause.
     */
    private int seekTime = 0;
    private long messageId, userId, timestamp;
    private String fullName, profileImage, taggedPlace;
    private int reactionCount, totalReplies, totalViews;

    private boolean playingOnStart;
    /**
     * Set in onPause so that onResume knows playback was stopped and must be started again.
     */
    private boolean stoppedOnPause;

    private ImageView closeButton;
    private MediaControllerView videoController;
    private ProgressBar loadProgress;
    private Toast bufferingToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_player);

        FrameLayout connectivityContainer = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.topMargin =  AppGlobals.screenHeight;
        initViews(connectivityContainer);
        setViewLayoutParams(layoutParams);



        contentFrame = (RelativeLayout) findViewById(R.id.content_frame);

        videoUrl = getIntent().getStringExtra("video_url");
        imageUrl = getIntent().getStringExtra("image_url");
        seekTime = getIntent().getIntExtra("seek_time", 0);

        messageId = getIntent().getLongExtra("message_id", 0);
        // user_id must be stored as an int extra; a long under that key reads as the default 0.
        userId = getIntent().getIntExtra("user_id", 0);
        fullName = getIntent().getStringExtra("full_name");
        profileImage = getIntent().getStringExtra("profile_img");
        timestamp = getIntent().getLongExtra("timestamp", 0);
        reactionCount = getIntent().getIntExtra("reaction_count", 0);
        totalReplies = getIntent().getIntExtra("total_replies", 0);
        totalViews = getIntent().getIntExtra("total_views", 0);
        taggedPlace = getIntent().getStringExtra("tagged_place");

        playingOnStart = getIntent().getBooleanExtra("is_playing", true);

        Log.d(getClass().getName(), "onCreate() : Received video url: " + videoUrl);

        loadProgress = (ProgressBar) findViewById(R.id.load_progress);

        closeButton = (ImageView) findViewById(R.id.close_iv);
        closeButton.setOnClickListener(this);

        videoView = (VideoView) findViewById(R.id.surface);
        videoView.setOnPreparedListener(this);
        videoView.setOnTouchListener(this);

        this.videoController = new MediaControllerView(this);
        videoController.setId(R.id.video_controller_view);

        // The controller gets an empty message text alongside the sender and count details.
        videoController.bindMessage(userId, fullName, profileImage, new SpannableStringBuilder(""), timestamp, reactionCount, totalReplies, totalViews, taggedPlace);

        playVideo();
    }

    @Override
    protected void onPause() {
        // Only a position above 0 is saved, so a pause before playback has started keeps the
        // original seek_time.
        if (videoView != null && videoView.getCurrentPosition() > 0) {
            seekTime = videoView.getCurrentPosition();
        }
        // stopPlayback releases the player, so onResume has to set the source again through
        // playVideo instead of simply resuming.
        stopVideo();
        stoppedOnPause = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener stops a late click from reaching a destroyed activity.
        if (closeButton != null) closeButton.setOnClickListener(null);
        stopVideo();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(getClass().getName(), "onVideoSizeChanged called");
        // A zero dimension is only logged; playback goes on.
        if (width == 0 || height == 0) {
            Log.e(getClass().getName(), "invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    /** Called when MediaPlayer is ready */
    @Override
    public void onPrepared(MediaPlayer player) {
        Log.d(getClass().getName(), "onPrepared called");

        // The controller is attached only once the player is prepared, anchored to the content
        // frame.
        videoController.setMediaPlayer(this);
        videoController.setAnchorView(contentFrame);

        // The player is set to loop; onCompletion only shows a toast.
        player.setLooping(true);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        loadProgress.setVisibility(View.GONE);
    }

    /** Called when MediaPlayer has completed */
    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(getClass().getName(), "onCompletion called");
        Toast.makeText(this, "Playback restarted.", Toast.LENGTH_SHORT).show();

    }

    /**
     * Called to indicate the video streaming buffering status,
     */
    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        Log.d(getClass().getName(), "onBufferingUpdate percent:" + percent);
        // Each update below 100 cancels the previous toast before showing a new one, so only the
        // newest percent is on screen. For updates of 40 and then 70, the 40 toast is cancelled
        // and 70 is shown, and 100 only cancels.
        if (percent < 100) {
            if (bufferingToast != null) bufferingToast.cancel();
            bufferingToast = Toast.makeText(AppGlobals.application, getString(R.string.buffering, percent), Toast.LENGTH_SHORT);
            bufferingToast.show();
        } else if (bufferingToast != null) {
            bufferingToast.cancel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The toggle acts only on ACTION_UP. Returning true consumes every event for these views,
        // including the down and move events.
        if (v.getId() == R.id.surface || v.getId() == R.id.video_play_button) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    seekPosition = videoView.getCurrentPosition();
                    videoController.show(0);
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    // Resumes from the position saved at the last tap-pause and clears the
                    // background so the thumbnail no longer covers the video.
                    videoView.seekTo(seekPosition);
                    videoView.start();
                    videoController.hide();
                    closeButton.setVisibility(View.GONE);
                    videoView.setBackground(null);

                }
            }

            return true;
        }

        return false;
    }

    private void stopVideo() {
        if (videoView != null) videoView.stopPlayback();
    }

    private void playVideo() {
        try {
            // A cached result is played as a local file path; otherwise the same getter's value is
            // parsed as a URI.
            CommonUtils.VideoCacheResult result = CommonUtils.getCachedVideo(videoUrl);
            if (result.isCached()) {
                videoView.setVideoPath(result.getFilePath());
            } else {
                videoView.setVideoURI(Uri.parse(result.getFilePath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A seek only happens for a positive seekTime. A failure in the seek or start shows a
            // generic error toast instead of crashing.
            if (seekTime > 0) {
                videoView.seekTo(seekTime);
            }
            videoView.start();
        } catch (Exception e){
            Toast.makeText(AppGlobals.application, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Scales a thumbnail with BitmapUtils.scaleToDefault on the executor it is started with, then
     * sets it as the view's background on the UI thread. If scaling throws, the unscaled bitmap is
     * used.
     */
    class ResizeVideoThumbnail extends AsyncTask {
        private VideoView videoView = null;
        private Bitmap thumbnail = null;

        public ResizeVideoThumbnail (VideoView videoView, Bitmap thumbnail) {
            // With a null view both fields stay null, and setThumbnailBackground then does
            // nothing.
            if (videoView != null) {
                this.videoView = videoView;
                this.thumbnail = thumbnail;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resizeInBackground(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            setThumbnailBackground((Bitmap) o);
        }

        protected Bitmap resizeInBackground(Object... params) {
            try {
                this.thumbnail = BitmapUtils.scaleToDefault(thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return thumbnail;
        }

        protected void setThumbnailBackground(Bitmap bitmap) {
            if (videoView != null && bitmap != null) {
                videoView.setBackground(new BitmapDrawable(bitmap));
            }
        }
    }

    /**
     * The controller is told that pausing and seeking are unavailable and that buffering is 0
     * percent; pause, seek and start still forward to the view.
     */
    @Override
    public boolean canPause() { return false; }

    @Override
    public boolean canSeekBackward() { return false; }

    @Override
    public boolean canSeekForward() { return false; }

    @Override
    public int getBufferPercentage() { return 0; }

    @Override
    public int getCurrentPosition() { return videoView.getCurrentPosition(); }

    @Override
    public int getDuration() { return videoView.getDuration(); }

    @Override
    public boolean isPlaying() { return videoView.isPlaying(); }

    @Override
    public void pause() { videoView.pause(); }

    @Override
    public void seekTo(int pos) { videoView.seekTo(pos); }

    @Override
    public void start() { videoView.start(); }

    /**
     * Always reports full screen. Toggling leaves with the same result data as onBackPressed, but
     * through finish.
     */
    @Override
    public boolean isFullScreen() { return true; }

    @Override
    public void toggleFullScreen() {
        Intent chatIntent = new Intent();
        chatIntent.putExtra("message_id", messageId);
        chatIntent.putExtra("seek_time", videoView.getCurrentPosition());
        chatIntent.putExtra("is_playing", videoView.isPlaying());
        setResult(RESULT_OK, chatIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_iv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The position and playing state are read before super runs, while the player still holds
        // them.
        Bundle params = new Bundle();
        params.putLong("message_id", messageId);
        params.putInt("seek_time", videoView.getCurrentPosition());
        params.putBoolean("is_playing", videoView.isPlaying());

        Intent chatIntent = new Intent();
        chatIntent.putExtras(params);
        setResult(RESULT_OK, chatIntent);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a resume after onPause restarts playback. The first resume after onCreate does
        // nothing because onCreate already started the video.
        if (stoppedOnPause) {
            stoppedOnPause = false;
            playVideo();
        }
    }

    /** Sets the loaded video thumbnail, or the base64 thumbnail from the response headers, as the player background. */
    static class ThumbnailListener implements ImageLoader.ImageResponseListener {
        /**
         * Must be set before any callback arrives, since every callback reaches the video view
         * through it.
         */
        FullScreenVideoPlayerActivity activity;

        @Override
        public void onResponseHeaders(ImageLoader.ImageContainer container, final Map<String, String> responseHeaders) {
            Log.d(getClass().getName(), "Response Header Received");
            if (responseHeaders.get("X-Pepo-Thumb") != null) {
                // The data-URI prefix is stripped and the rest is base64-decoded and turned into a
                // bitmap on the callback's thread. Only setting the background is posted to the UI
                // thread.
                String base64Thumb = responseHeaders.get("X-Pepo-Thumb").replace("data:image/jpeg;base64,", "");
                byte[] decodedString = Base64.decode(base64Thumb, Base64.DEFAULT);
                final Bitmap thumb = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                Log.d("Base64 Header", base64Thumb);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ThumbnailListener.this.activity.videoView.setBackground((new BitmapDrawable(thumb)));
                    }
                });
            }

        }

        @Override
        public void onResponse(ImageLoader.ImageContainer container, boolean isCachedResponse) {
            Bitmap thumbBitmap = container.getBitmap();
            if (thumbBitmap != null) {
                Log.d(getClass().getName(), "width: " + thumbBitmap.getWidth() + ", height: " + thumbBitmap.getHeight());
                // A bitmap wider than lowResWidth or taller than maxPhotoWidth is resized in the
                // background first; a smaller one is set directly.
                if (thumbBitmap.getWidth() > AppGlobals.lowResWidth || thumbBitmap.getHeight() > AppGlobals.maxPhotoWidth ) {
                    try {
                        activity.new ResizeVideoThumbnail(activity.videoView, thumbBitmap).executeOnExecutor(AppGlobals.taskExecutor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    activity.videoView.setBackground(new BitmapDrawable(thumbBitmap));
                }
            }

        }

        /**
         * On an error the background is left unchanged.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }
}
