/*
 * Adds a thumbnail layer and a full-screen button to the base view. The thumbnail covers the
 * surface except while PLAYING or PAUSE, and the button hands the current state, URL and extra
 * objects to JCFullScreenActivity.launch.
 */
package com.talronix.pepoandroid.helpers.jcvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

/**
 * The player with a thumbnail shown until playback starts and a full-screen button (hidden in
 * full screen through hiddenInFullScreenView) that opens JCFullScreenActivity on the same
 * playback.
 */
public class JCVideoPlayerStandard extends JCVideoPlayer {

    public ImageView thumbImage;
    public View hiddenInFullScreenView;

    public JCVideoPlayerStandard(Context context) {
        super(context);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        thumbImage = new ImageView(context);
        thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Index 1 puts the thumbnail above the surface container at index 0 but under the start
        // button, which super.init added at index 1 and which now moves to 2.
        addView(thumbImage, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageView fullScreenButton = new ImageView(context);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JCFullScreenActivity.launch(getContext(), currentState, url, JCVideoPlayerStandard.class, objects);
            }
        });
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        addView(fullScreenButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));
        hiddenInFullScreenView = fullScreenButton;
    }

    public void setVideoSource(String url, Object[] objects) {
        setUp(url, objects);
    }

    @Override
    public void setStateAndUi(int state) {
        super.setStateAndUi(state);
        // Also visible during PREPARING, so the picture stays until playback actually runs.
        thumbImage.setVisibility(state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE ? GONE : VISIBLE);
    }
}
