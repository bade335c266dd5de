/*
 * Plays one video in an inline player sized to a 16:9 box, with taps to go back, copy the video
 * link, or return the link to the caller for opening in a browser. onCreate places the
 * connectivity banner below the header, sizes the player and its container, and wires the three
 * taps. It then reads "url" and "image_url" from the launching intent, sets the player source,
 * loads a thumbnail and starts playback by clicking the player's start button. onPause calls
 * JCVideoPlayer.releaseAll.
 */
package com.talronix.pepoandroid;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ScreenInfo;
import com.talronix.pepoandroid.helpers.jcvideoview.JCVideoPlayer;
import com.talronix.pepoandroid.helpers.jcvideoview.JCVideoPlayerStandard;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.production.R;
import com.squareup.picasso.Picasso;

public class JCVideoPlayerActivity extends BaseActivity {

    /**
     * Assigned from the "url" extra near the end of onCreate; the copy and browser listeners read
     * this field at tap time, so they see the value even though they are wired before it is
     * assigned.
     */
    private String videoUrl;
    private String imageUrl;
    private FrameLayout videoContainer;
    private TextView invisibleText;
    private TextView copyLinkText;
    private TextView openBrowserText;
    JCVideoPlayerStandard videoPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        FrameLayout connectivityLayout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams connectivityLayoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        connectivityLayoutParams.topMargin = ScreenInfo.headerHeight;
        initViews(connectivityLayout);
        setViewLayoutParams(connectivityLayoutParams);

        videoPlayer = (JCVideoPlayerStandard) findViewById(R.id.custom_videoplayer_standard);
        videoContainer = (FrameLayout) findViewById(R.id.video_view_container);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoPlayer.getLayoutParams();
        // Both side margins in pixels; the cast truncates the dimension before doubling, so a
        // dimension of 16.5 px gives 16 * 2 = 32.
        int margin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin_small)*2;
        // 16:9 player height for the width left between the margins
        int height = (AppGlobals.screenWidth-margin)*9/16;
        // Example: with screenWidth 1080 and margin 32, height = 1048 * 9 / 16 = 589 after integer
        // division.
        layoutParams.height = height;
        videoPlayer.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        // The container is the player height plus the same doubled margin, 589 + 32 = 621 in the
        // example above.
        containerLayoutParams.height = height + (int) getResources().getDimension(R.dimen.activity_horizontal_margin_small)*2;
        videoContainer.setLayoutParams(containerLayoutParams);

        invisibleText = (TextView) findViewById(R.id.invisibleTextView);
        invisibleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the invisible text behaves exactly like the back button.
                onBackPressed();
            }
        });
        copyLinkText = (TextView) findViewById(R.id.copy_link);
        copyLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("pepo_url",videoUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(),"Link copied to clipboard.",Toast.LENGTH_LONG).show();
            }
        });

        openBrowserText = (TextView) findViewById(R.id.open_browser);
        openBrowserText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // The URL goes back to the launching activity with RESULT_OK and open_browser set
                // to true, then this screen finishes; it opens nothing itself, so the caller must
                // act on the result.
                mBundle.putBoolean("open_browser", true);
                mBundle.putString("url",videoUrl);
                intent.putExtras(mBundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        videoUrl = getIntent().getStringExtra("url");
        imageUrl = getIntent().getStringExtra("image_url");
        try {
            // Any exception from setting the source, loading the thumbnail or the start click is
            // caught below and only printed, so the screen stays open without playback.
            videoPlayer.setVideoSource(videoUrl, new Object[]{""});
            // Without an "image_url" extra the thumbnail view is filled with black instead of an
            // image.
            if(imageUrl != null) {
                Log.d(this.getClass().getName(),"Loading thumbnail image url: " + ImageUtil.encodeImageUrl(imageUrl) + " for video url: " + videoUrl);
                // The URL goes through ImageUtil.encodeImageUrl before Picasso loads it, scaled
                // with fit and centerCrop into the player's thumbnail view.
                Picasso.with(this.getApplicationContext()).load(ImageUtil.encodeImageUrl(imageUrl)).fit().centerCrop().into(videoPlayer.thumbImage);
            } else {
                videoPlayer.thumbImage.setImageResource(R.color.black);
            }

            // Simulates a tap on the start button so playback begins without user input.
            videoPlayer.startButton.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        JCVideoPlayer.releaseAll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
