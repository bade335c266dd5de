/*
 * Loads an HTML page into a WebView; the page builds an IFrame player for one video id and its
 * player parameters. The view then drives that player by injecting JavaScript, with play, pause
 * and seekTo all going through run. The page pushes events back through the Bridge: the duration
 * at ready and at each state change, and the current time on a 100 ms timer. initialize must come
 * first. Until then, and after destroy, commands are ignored and callbacks reach no listener.
 */
package com.talronix.pepoandroid.helpers.youtubeplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.helpers.youtubeplayer.config.PlayerParams;

import org.json.JSONObject;

/**
 * A YouTube video in a WebView through the IFrame player API. The page reports the player's
 * events to a JavaScript bridge, which hands them to the listener (on the bridge's thread) and
 * keeps the state, position and duration that the getters return.
 */
public class YoutubePlayerView extends FrameLayout {

    public enum STATE {
        UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED, NONE
    }

    public interface PlayerListener {
        void onReady();

        void onStateChange(STATE state);

        void onPlaybackQualityChange(String quality);

        void onPlaybackRateChange(String rate);

        void onError(String error);

        void onApiChange(String change);

        void onCurrentSecond(double second);

        void onDuration(double duration);

        void onLog(String log);
    }

    /**
     * Filled by String.format with the video id and the JSON player variables, in that order; the
     * doubled percent signs are format escapes and come out as 100%.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>body{margin:0;background:#000}#player{position:absolute;width:100%%;height:100%%}</style>"
            + "</head><body><div id=\"player\"></div><script>"
            + "var tag=document.createElement('script');tag.src='https://www.youtube.com/iframe_api';"
            + "document.body.appendChild(tag);var player;var timer;"
            + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{videoId:'%s',playerVars:%s,"
            + "events:{onReady:function(e){bridge.onReady();bridge.onDuration(player.getDuration());"
            + "timer=setInterval(function(){bridge.onCurrentSecond(player.getCurrentTime());},100);},"
            + "onStateChange:function(e){bridge.onStateChange(e.data);bridge.onDuration(player.getDuration());},"
            + "onPlaybackQualityChange:function(e){bridge.onPlaybackQualityChange(''+e.data);},"
            + "onPlaybackRateChange:function(e){bridge.onPlaybackRateChange(''+e.data);},"
            + "onError:function(e){bridge.onError(''+e.data);},"
            + "onApiChange:function(e){bridge.onApiChange(''+e.data);}}});}"
            + "</script></body></html>";

    private WebView webView;
    private PlayerListener listener;
    /**
     * Written on the bridge's thread and read by the getters from any thread, hence volatile.
     */
    private volatile STATE state = STATE.NONE;
    private volatile double currentSecond;
    private volatile double duration;

    public YoutubePlayerView(Context context) {
        super(context);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(String videoId, PlayerParams params, PlayerListener listener) {
        this.listener = listener;
        webView = new WebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the scripted playVideo call start media without a user gesture in the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        // The page reaches this object as the global name bridge; its annotated methods run off
        // the UI thread.
        webView.addJavascriptInterface(new Bridge(), "bridge");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        JSONObject vars = params.toJson();
        // The YouTube base URL gives the page that origin instead of a blank one.
        webView.loadDataWithBaseURL("https://www.youtube.com", String.format(PAGE, videoId, vars.toString()),
                "text/html", "utf-8", null);
    }

    public void play() {
        run("player.playVideo()");
    }

    public void pause() {
        run("player.pauseVideo()");
    }

    /** Seeks to a position in milliseconds, as the media controller gives it. */
    public void seekTo(int millis) {
        // Converts milliseconds to decimal seconds; for example, 90500 becomes player.seekTo(90.5,
        // true).
        run("player.seekTo(" + (millis / 1000.0) + ", true)");
    }

    public STATE getCurrentState() {
        return state;
    }

    /** The position in seconds. */
    public double getCurrentPosition() {
        // Updated about every 100 ms while the page runs, and 0 before the first report.
        return currentSecond;
    }

    /** The duration in seconds. */
    public double getDuration() {
        // 0 until the page reports a positive duration.
        return duration;
    }

    public void destroy() {
        // Removing and nulling the WebView makes later play, pause and seekTo do nothing; clearing
        // the listener stops the bridge from forwarding events that arrive afterwards.
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
        listener = null;
    }

    private void run(String script) {
        if (webView != null) {
            // A javascript: URL runs the script inside the loaded page.
            webView.loadUrl("javascript:" + script);
        }
    }

    private class Bridge {

        @JavascriptInterface
        public void onReady() {
            if (listener != null) {
                listener.onReady();
            }
        }

        @JavascriptInterface
        public void onStateChange(int code) {
            // Maps the IFrame API's numeric states; any other code, e.g. 4, becomes NONE.
            switch (code) {
                case -1:
                    state = STATE.UNSTARTED;
                    break;
                case 0:
                    state = STATE.ENDED;
                    break;
                case 1:
                    state = STATE.PLAYING;
                    break;
                case 2:
                    state = STATE.PAUSED;
                    break;
                case 3:
                    state = STATE.BUFFERING;
                    break;
                case 5:
                    state = STATE.CUED;
                    break;
                default:
                    state = STATE.NONE;
                    break;
            }
            if (listener != null) {
                listener.onStateChange(state);
            }
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(String quality) {
            if (listener != null) {
                listener.onPlaybackQualityChange(quality);
            }
        }

        @JavascriptInterface
        public void onPlaybackRateChange(String rate) {
            if (listener != null) {
                listener.onPlaybackRateChange(rate);
            }
        }

        @JavascriptInterface
        public void onError(String error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @JavascriptInterface
        public void onApiChange(String change) {
            if (listener != null) {
                listener.onApiChange(change);
            }
        }

        @JavascriptInterface
        public void onCurrentSecond(double second) {
            // Stored before the listener is called, so getCurrentPosition already returns the new
            // value inside the callback.
            currentSecond = second;
            // Copied to a local so that a destroy between the check and the call cannot null it.
            PlayerListener current = listener;
            if (current != null) {
                current.onCurrentSecond(second);
            }
        }

        @JavascriptInterface
        public void onDuration(double seconds) {
            // Reported with every state change; the listener hears each new duration once.
            if (seconds <= 0 || seconds == duration) {
                // A non-positive value, e.g. 0 before the video has loaded, is dropped, and so is
                // a repeat, e.g. 212.5 when 212.5 is already stored.
                return;
            }
            duration = seconds;
            if (listener != null) {
                listener.onDuration(seconds);
            }
        }
    }
}
