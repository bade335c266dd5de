/*
 * Shows one web page in a WebView under a toolbar that holds a close button, a title and a share
 * action. newInstance puts the url, share subject and subtitle both into the arguments and into
 * fields. onCreate reads them back from the arguments only when state is being restored.
 * onCreateView wires up the progress and error clients and starts the load. onActivityCreated then
 * builds the toolbar, which must come after the view exists because it reads contentView. A tap on
 * the close button goes to the host's onBrowserBackRequested.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

public class BrowserFragment extends VisibilityAwareFragment {

    private WebView webView;
    private String url, shareSubject = "", subtitle = "";
    private View contentView;
    private WebChromeClient chromeClient;
    private ProgressBar progressBar;
    private Activity activity;
    private Toolbar toolbar;
    private ImageView backButton;
    private OnBrowserFragmentInteractionListener listener;

    /**
     * Reports each load error as a short toast that shows the WebView's description text.
     */
    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(AppGlobals.application, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * @param shareSubject for link sharing
     * @param subtitle second line of the toolbar title
     */
    public static BrowserFragment newInstance(String url, String shareSubject, String subtitle){
        // The values go into the arguments so a recreated fragment can restore them in onCreate.
        // They also go straight into the fields because a fresh instance's onCreate skips the
        // arguments.
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("shareSubject", shareSubject);
        args.putString("subtitle", subtitle);
        fragment.setArguments(args);
        fragment.setUrl(url);
        fragment.setShareSubject(shareSubject);
        fragment.setSubtitle(subtitle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only a restore reads the arguments, since on first creation the fields already hold what
        // newInstance set. A null arguments bundle leaves the fields as they are.
        if (savedInstanceState != null && args != null) {
            url = args.getString("url");
            shareSubject = args.getString("shareSubject");
            subtitle = args.getString("subtitle");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_browser, container, false);

        setHasOptionsMenu(true);
        webView = (WebView) contentView.findViewById(R.id.activity_main_webview);
        progressBar = (ProgressBar) contentView.findViewById(R.id.web_view_progress);

        // The client keeps its own reference to the progress bar and drops it at 100 percent.
        // After the first complete load the bar stays hidden and later progress reports are
        // ignored. For example, progress 40 shows the bar at 40, then 100 hides it for good.
        chromeClient = new WebChromeClient() {
            private ProgressBar progressBar = BrowserFragment.this.progressBar;
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                        progressBar = null;
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title replaces the toolbar title only when the share subject is blank
                // after trimming. A null or non-blank subject keeps the two-line title from
                // setupToolbar.
                if(shareSubject != null && shareSubject.trim().equalsIgnoreCase("")) {
                    ToolbarHelper.setSemiBoldTitle(activity, toolbar, title);
                }
            }
        };

        // Returning true consumes every touch that reaches the root view, so those events are not
        // handed on to its parents.
        contentView.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Loading starts here, before the toolbar exists, because onActivityCreated runs later.
        loadContent();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupToolbar and the title callback use this field, which stays null until this point.
        activity = getActivity();
        setupToolbar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener; any other host fails at attach time.
        if (!(context instanceof OnBrowserFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnBrowserFragmentInteractionListener");
        }
        listener = (OnBrowserFragmentInteractionListener) context;
    }


    @Override
    public void onDetach() {
        // Detaching clears the listeners and the WebView client so they no longer reach this
        // fragment or its views.
        listener = null;
        backButton.setOnClickListener(null);
        contentView.findViewById(R.id.root_view).setOnTouchListener(null);
        webView.setWebViewClient(null);
        webViewClient = null;
        CommonUtils.releaseViewResources(contentView, true);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        // Forces the share item into the toolbar instead of the overflow menu, whatever the menu
        // resource says.
        menu.findItem(R.id.action_share).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_share:
                // The send intent is started directly, without a chooser around it.
                startActivity(createShareIntent());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This resets the fragment's own progress field, which the chrome client's private copy
        // does not affect.
        progressBar.setProgress(0);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setShareSubject(String subject){
        shareSubject = subject;
    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }

    /**
     * Settings are applied before the clients are set and the url is loaded, so the first load
     * already runs with JavaScript and a wide viewport. Any exception is only printed.
     */
    private void loadContent(){
        try{
            configureWebView(webView);
            webView.setWebChromeClient(chromeClient);
            webView.setWebViewClient(webViewClient);
            webView.loadUrl(url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @TargetApi(11) @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webview) {
        WebSettings webSettings = webview.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Remote debugging of page content is turned on only on KitKat or later and only in a
        // debuggable build. The setting is static, so it covers every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webview.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void setupToolbar(){
        toolbar = (Toolbar) contentView.findViewById(R.id.app_bar);

        // The close button is built in code and given the app_bar_back id before ToolbarHelper
        // places it.
        backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.close_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });

        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);
        ToolbarHelper.setTwoLineTitle(activity, toolbar, shareSubject, subtitle, false);

        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        // The casts require the host to be an AppCompatActivity. The action bar's own title text
        // is switched off.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    private void onBackClicked(){
        // A click after onDetach is ignored because the listener is null by then.
        if(listener != null) listener.onBrowserBackRequested();
    }

    /**
     * Shares the page as plain text, with the url as the body and the share subject as the subject
     * line.
     */
    private Intent createShareIntent(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }

    /**
     * Implemented by the hosting activity and called when the toolbar's close button is tapped.
     */
    public interface OnBrowserFragmentInteractionListener{
        void onBrowserBackRequested();
    }
}
