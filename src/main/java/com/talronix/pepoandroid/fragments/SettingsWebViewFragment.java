/*
 * Shows a server-hosted settings page in a WebView. The page is picked by settingsType, and by
 * chatId for conversation settings. onCreate restores the type and chat id from the arguments, and
 * onCreateView inflates the views and creates both web clients. onCreateAnimation then starts
 * setupWebView when the enter animation ends, or at once if there is none, unless the "reloading"
 * argument is true. setupWebView copies the java.net cookies into the WebView, builds the request
 * headers, loads the URL and sets the toolbar title; the back arrow reports to the host activity.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.customview.LoadingWebViewClient;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsWebViewFragment extends VisibilityAwareFragment implements View.OnClickListener {
    private LinearLayout outerLayout;
    private WebView webView;
    private Toolbar toolbar;
    private ImageView backArrow;
    private LoadingWebViewClient webViewClient;
    private WebChromeClient chromeClient;
    /**
     * If no "settings_type" argument exists, this default stays in place; it matches no case in
     * loadSettingsUrl, so it loads settings/global under the all-channels title.
     */
    private String settingsType = "notifications";
    private ImageView progressLoader;
    /**
     * Rebuilt by buildHeaders on each setupWebView and passed with every loadUrl call.
     */
    Map<String,String> headers;
    /**
     * Zero means no specific conversation: the "conversation" type opens its per-chat page only
     * when this is above zero.
     */
    private long chatId = 0;

    /**
     * Writes the field and the arguments bundle so the id survives recreation; it needs the bundle
     * that newInstance sets.
     */
    public void setChatId(long chatId) {
        this.chatId = chatId;
        getArguments().putLong("chat_id", chatId);
    }

    private OnSettingsWebViewFragmentInteraction listener;

    /**
     * settingsType is kept in a field and in the arguments bundle, which bring it (and the chat id)
     * back after a recreation. It must not be null, because loadSettingsUrl switches on it.
     */
    public static SettingsWebViewFragment newInstance(String settingsType) {
        SettingsWebViewFragment fragment = new SettingsWebViewFragment();
        Bundle args = new Bundle();
        args.putString("settings_type", settingsType);
        fragment.setArguments(args);
        fragment.settingsType = settingsType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default argument keeps the current field value when the key is absent from the
        // bundle.
        settingsType = getArguments().getString("settings_type", settingsType);
        chatId = getArguments().getLong("chat_id", chatId);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // The base implementation returns null here, so a transition resource id is loaded
        // directly; that gives an Animation to attach the end listener to.
        if(animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Loading waits until the enter transition finishes. getBoolean yields false
                    // for an absent key, so the page loads unless "reloading" was set to true.
                    if(!getArguments().getBoolean("reloading"))
                        setupWebView();
                }
            });
        } else {
            // With no animation there is nothing to wait for, so the page loads right away, with
            // the same "reloading" check.
            if(!getArguments().getBoolean("reloading"))
                setupWebView();
        }


        return animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_settings, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.app_bar);
        webView = (WebView) view.findViewById(R.id.activity_main_webview);
        progressLoader = (ImageView) view.findViewById(R.id.progress_loader);
        chromeClient = new WebChromeClient();
        outerLayout = (LinearLayout) view.findViewById(R.id.outer_ll);
        // The client is given the progress loader image view it works with.
        webViewClient = new LoadingWebViewClient(progressLoader);

        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The back arrow is built in code and given the app_bar_back id so that onClick can route
        // its taps to onBackClicked.
        backArrow = new ImageView(getActivity());
        backArrow.setId(R.id.app_bar_back);
        backArrow.setImageResource(R.drawable.back_arrow_blue);
        backArrow.setBackgroundResource(android.R.color.transparent);
        backArrow.setScaleType(ImageView.ScaleType.CENTER);
        backArrow.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backArrow);
        ((AppCompatActivity)getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));

        // The title display is turned off; loadSettingsUrl sets the visible title through
        // ToolbarHelper instead.
        ActionBar appBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void onBackClicked() {
        if(listener != null) {
            listener.onBack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnSettingsWebViewFragmentInteraction) {
            listener = (OnSettingsWebViewFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSettingsWebViewFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        Log.d(getClass().getName(), "onDetach called!!");
        // Drops the click listener, the callback and the web client, and releases the views under
        // outerLayout, before the base class detaches.
        backArrow.setOnClickListener(null);
        listener = null;
        webViewClient = null;
        CommonUtils.releaseViewResources(outerLayout, true);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getName(), "onDestroy called!!");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_bar_back :
                onBackClicked();
                break;
        }
    }

    private void setupWebView() {
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);

        // Assumes the default CookieHandler is a java.net.CookieManager. Each cookie is copied as
        // "name=value" under its domain into the WebView cookie store, so page requests carry the
        // same cookies; for example, name sid with value abc becomes setCookie(domain, "sid=abc").
        List<HttpCookie> cookies = ((CookieManager) CookieHandler
                .getDefault()).getCookieStore().getCookies();

        android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();
        for (HttpCookie httpCookie : cookies) {
            webCookieManager.setCookie(
                    httpCookie.getDomain(),
                    String.format(Locale.US, "%s=%s", httpCookie.getName(), httpCookie.getValue()));
        }
        // Headers must exist before loadSettingsUrl, which passes them to every loadUrl call.
        buildHeaders();
        loadSettingsUrl();
    }
    
    private void loadSettingsUrl() {
        String title = "All Channels Notification Settings";
        // The pages' host is the setting web.base, as the API's is api.base (ApiJsonRequest).
        String base = System.getProperty("web.base", "https://app.example/");
        // Maps the type to a path under base. For "conversation" with chatId 42, the URL is base +
        // "settings/conversation/42". With chatId 0 or less, it loads settings/global and keeps
        // the default title, as any unlisted type does.
        switch (settingsType) {
            case "message":
                webView.loadUrl(base + "settings/message", headers);
                title = "Message Settings";
                break;
            case "conversation" :
                if(chatId > 0) {
                    webView.loadUrl(base + String.format(Locale.US, "settings/conversation/%s", String.valueOf(chatId)), headers);
                    title = "Push Notification Settings";
                } else {
                    webView.loadUrl(base + "settings/global", headers);
                }
                break;
            case "sms" :
                webView.loadUrl(base + "settings/phone-settings", headers);
                title = "Send me SMS about";
                break;
            case "email" :
                webView.loadUrl(base + "settings/email-settings", headers);
                title = "Send me Email about";
                break;
            case "feed" :
                webView.loadUrl(base + "settings/feed", headers);
                title = "Manage Your Feed";
                break;
            default:
                webView.loadUrl(base + "settings/global", headers);
                break;
        }

        // Set after the load call; branches that set no title leave the all-channels text.
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, title);
    }

    private void buildHeaders() {
        headers = new HashMap<>();
        // Basic auth value: the fixed user:password string in Base64. NO_WRAP keeps a line break
        // out of the header value.
        String encoding = Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
        // Falls back to an empty string when no device id is stored.
        String deviceId = AppGlobals.preferences.getString("device_id", "");
        String model = Build.MODEL;
        String hardwareId = Build.DEVICE;
        // Sends the build's incremental version string, not the release number.
        String osVersion =  Build.VERSION.INCREMENTAL;
        headers.put("Authorization", "Basic " + encoding);
        headers.put("Content-Type","application/json");
        headers.put("P-DEVICE-ID",deviceId);
        headers.put("P-OS-NAME","android");
        headers.put("P-APP-VERSION", AppGlobals.appVersion);
        headers.put("P-BUNDLE-VERSION",AppGlobals.bundleVersion);
        headers.put("P-MODEL",model);
        headers.put("P-OS-VERSION",osVersion);
        headers.put("P-BUNDLE-ID",AppGlobals.bundleId);
        headers.put("P-HARDWARE-TYPE",hardwareId);
        headers.put("P-API-VERSION",AppGlobals.apiVersion);
    }

    /**
     * Implemented by the host activity; onBack is called when the toolbar back arrow is tapped.
     */
    public interface OnSettingsWebViewFragmentInteraction{
        void onBack();
    }
}
