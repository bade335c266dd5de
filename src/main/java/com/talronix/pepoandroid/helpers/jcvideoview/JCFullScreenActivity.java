/*
 * Shows a video player full screen, configured through static fields because the launch intent
 * carries no extras. launch writes those fields and then starts the activity. onCreate builds the
 * player by reflection from playerClass, sets it up with the stored URL and arguments, and
 * restores the given state. It then either clicks start or marks full screen as active and makes
 * the player the VideoPlayer listener. Back presses go to the player, and pauses are reported to
 * JCVideoPlayer.
 */
package com.talronix.pepoandroid.helpers.jcvideoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talronix.pepoandroid.helpers.utils.CommonUtils;

public class JCFullScreenActivity extends Activity {
    /**
     * Static launch configuration, shared by every instance and overwritten by each launch call.
     */
    static Class playerClass;
    static Object[] playerArgs;
    public static String videoUrl;
    static int startState = -1;
    static boolean autoStart = false;

    JCVideoPlayer player;

    /**
     * autoStart is always reset to false here, so a launch never starts playback by itself.
     */
    static void launch(Context context, int startState, String url,
                       Class playerClass, Object... args) {
        JCFullScreenActivity.startState = startState;
        JCFullScreenActivity.autoStart = false;
        JCFullScreenActivity.videoUrl = url;
        JCFullScreenActivity.playerClass = playerClass;
        JCFullScreenActivity.playerArgs = args;
        Intent intent = new Intent(context, JCFullScreenActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.initScreenConfig(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        try {
            // playerClass must have a public constructor taking one Context; any reflection
            // failure leaves player null.
            player =
                    (JCVideoPlayer) playerClass.getConstructor(Context.class).newInstance(this);
            setContentView(player);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a player (e.g. the launch fields were lost with the process) the screen
        // cannot be shown, so it closes.
        if (player == null) {
            finish();
            return;
        }

        // Flags are set before setUp and the state is restored after it, so the player is
        // configured for full screen before its UI state changes.
        player.inFullScreen = true;
        player.autoStart = autoStart;
        player.setUp(videoUrl, playerArgs);
        player.setStateAndUi(startState);
        if (player instanceof JCVideoPlayerStandard) {
            ((JCVideoPlayerStandard) player).hiddenInFullScreenView.setVisibility(View.GONE);
        }

        // When not auto-starting, this player takes over VideoPlayer callbacks while the
        // full-screen flag is set.
        if (player.autoStart) {
            player.startButton.performClick();
        } else {
            JCVideoPlayer.fullScreenActive = true;
            VideoPlayer.getInstance().listener = player;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the player alone decides whether and how the screen closes.
        player.handleBackPress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JCVideoPlayer.onFullScreenPause();
    }
}
