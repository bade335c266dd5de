/*
 * Runs a sign-up screen that lets the user build a profile from their Facebook account or skip
 * that step. Pressing create shows a blocking progress overlay and starts the login through
 * FacebookConnectHelper. When the helper reports it is ready, the profile is synced, and the
 * picture-update callback tells the host it may move on. Errors, failed logins and profile update
 * errors hide the overlay again. Skipping logs an analytics event before calling the same host
 * method.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.ProfileSetupActivity;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import org.json.JSONObject;

public class GetFacebookProfileFragment extends TrackedBaseFragment implements View.OnClickListener, View.OnTouchListener, ProfileEditor.ProfileEditListener, FacebookConnectHelper.FacebookListener {

    /**
     * Host callback, set in onAttach and cleared in onDetach; both skipSetup and onPicsUpdated
     * check it for null before use.
     */
    private OnGetFacebookProfileFragmentInteractionListener listener;

    private FacebookConnectHelper facebookConnect;
    private TextView createProfileButton;
    private TextView skipButton;
    private Toolbar toolbar;
    private Resources resources;
    private Activity activity;
    private LinearLayout rootLayout;
    private TextView progressText;
    private TextView completeProfileText;
    private FrameLayout loadProgressLayout;
    private ImageView loaderImage;
    private AnimationDrawable loaderAnimation;

    public static GetFacebookProfileFragment newInstance() {
        GetFacebookProfileFragment fragment = new GetFacebookProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public GetFacebookProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_get_facebook_profile, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.app_bar);
        createProfileButton = (TextView) view.findViewById(R.id.create_profile_fb);
        completeProfileText = (TextView) view.findViewById(R.id.complete_profile_tv);
        createProfileButton.setOnClickListener(this);
        skipButton = (TextView) view.findViewById(R.id.skip_fb);
        skipButton.setOnClickListener(this);

        // One helper per view. It gets this screen's tracking data, this fragment as its listener
        // and a referrer tag, and the create button starts its login.
        facebookConnect = new FacebookConnectHelper();

        facebookConnect.setTrackingData(buildTrackingParams());

        facebookConnect.setListener(this);

        TextUtils.isEmpty(AppGlobals.preferences.getString("user_name", ""));
        facebookConnect.setReferrer("profile.fbConnect");

        loadProgressLayout = (FrameLayout) view.findViewById(R.id.load_progress);
        loaderImage = (ImageView) view.findViewById(R.id.saving_profile_loader);
        // The loader image's background must be an AnimationDrawable, because the cast here fails
        // otherwise; setLoading starts and stops it.
        loaderAnimation = (AnimationDrawable) loaderImage.getBackground();
        progressText = (TextView) view.findViewById(R.id.progress_tv);
        rootLayout = (LinearLayout) view.findViewById(R.id.root_ll);
        // Touches on the root layout are consumed by onTouch, so they do not reach views
        // underneath.
        rootLayout.setOnTouchListener(this);

        return view;
    }

    /**
     * Does nothing if no host is attached. Tracking failures are caught and printed, so the host
     * is still told to move on.
     */
    public void skipSetup() {
        if (listener != null) {
            try {
                // The shared tracking params get action "skip" before the event is sent.
                JSONObject data = buildTrackingParams();
                data.put("action", "skip");
                AnalyticsTracker.trackEvent("pepo_fe_event", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.canSeekBackward();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity and resources are cached here because the text, the dialog and onResume
        // read them later.
        activity = getActivity();
        resources = activity.getResources();
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, resources.getString(R.string.create_profile));

        setupVerifiedLink();
        // Widens the skip button's touch area by a 20dp dimension so the small text is easier to
        // press.
        ToolbarHelper.expandTouchArea(skipButton, (int) resources.getDimension(R.dimen.dp_20));
    }

    /**
     * Makes the text from "verified" to the end, except its last character, clickable, semibold
     * and coloured; clicking it opens the verified-accounts dialog.
     */
    private void setupVerifiedLink() {
        Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
        String text = resources.getString(R.string.complete_profile_fb_text);
        SpannableString ss = new SpannableString(text);
        int start = text.indexOf("verified");
        // Using length - 1 leaves the final character out of all three spans.
        int end = text.length() - 1;

        // If "verified" is missing (-1) or starts the text (0), no spans are set and the text from
        // the layout stays unchanged.
        if (start > 0) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showVerifiedAccountsDialog();
                }
            };

            ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new CustomTypefaceSpan("", typeface), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_5e5e5e)), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            completeProfileText.setText(ss);
            // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            completeProfileText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Shows a single-button dialog on the cached activity, built from three string resources.
     */
    private void showVerifiedAccountsDialog() {
        String title = resources.getString(R.string.verified_accounts);
        String message = resources.getString(R.string.pepo_connect_text);
        String button = resources.getString(R.string.got_it);

        DialogHelper.showActivityOkayDialog(activity, title, message, button);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction interface, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnGetFacebookProfileFragmentInteractionListener) {
            listener = (OnGetFacebookProfileFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnGetFacebookProfileFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes login activity results to the Facebook callback manager; its true return only
        // adds a debug log line.
        if (facebookConnect.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(this.getClass().getName(), "Facebook Connect OnActivityResult");
        }
    }

    @Override
    public void onDetach() {
        // Unhooks listeners in both directions and releases the view tree, so late helper
        // callbacks or clicks do not reach this detached fragment.
        createProfileButton.setOnClickListener(null);
        skipButton.setOnClickListener(null);
        facebookConnect.setListener(null);
        listener = null;
        CommonUtils.releaseViewResources(rootLayout, true);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_fb:
                skipSetup();
                break;
            case R.id.create_profile_fb:
                // The overlay is shown before login starts and stays until onError, onLoginFailed
                // or onProfileUpdateError hides it.
                setLoading(true);
                facebookConnect.login();
                break;
        }
    }

    public interface OnGetFacebookProfileFragmentInteractionListener {
        void canSeekBackward();
    }

    /**
     * Consumes touches on the overlay and the root layout so taps do not pass through to views
     * below; touches on any other view are not handled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.load_progress:
            case R.id.root_ll:
                return true;
        }
        return false;
    }

    @Override
    public void onLoginResult(com.facebook.login.LoginResult result) {

    }

    /**
     * The helper signals readiness; the progress text changes to the saving message and the
     * profile sync starts.
     */
    @Override
    public void onReady() {
        progressText.setText(AppGlobals.application.getResources().getString(R.string.saving_profile));
        facebookConnect.syncWithoutLogin();
    }

    /**
     * Shows the helper's message as a short toast and removes the overlay so the user can try
     * again.
     */
    @Override
    public void onError(String message) {
        Toast.makeText(AppGlobals.application, message, Toast.LENGTH_SHORT).show();
        setLoading(false);
    }

    @Override
    public void onLoginFailed(ApiError apiError) {
        setLoading(false);
    }

    @Override
    public void onProfileSynced(UserData userData) {
    }

    @Override
    public void onFriendsCount(int count) {

    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen in the sign-up flow by its class name, then asks the host to refresh
        // its network views; the cast requires the host to be a ProfileSetupActivity.
        SignUpFlowManager.getInstance().setFlowType(ScreenNames.getScreenName(getClass().getSimpleName()));
        ((ProfileSetupActivity) activity).refreshNetworkViews();
    }

    /**
     * Updated pictures are the sign of success on this screen, and the host is told to move on.
     */
    @Override
    public void onPicsUpdated(String croppedUrl, String picsUrl) {
        if (listener != null) {
            listener.canSeekBackward();
        }
    }

    @Override
    public void onFieldUpdated(JSONObject msg) {

    }

    @Override
    public void onProfileUpdateError(JSONObject msg) {
        setLoading(false);
    }

    @Override
    public void onFieldUpdateError(JSONObject msg) {

    }

    /**
     * Toggles the blocking overlay. When shown, the animation runs and the overlay consumes
     * touches; when hidden, its touch listener is removed.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loaderAnimation.start();
            loadProgressLayout.setVisibility(View.VISIBLE);
            loadProgressLayout.setOnTouchListener(this);
        } else {
            loadProgressLayout.setVisibility(View.GONE);
            loaderAnimation.stop();
            loadProgressLayout.setOnTouchListener(null);
        }
    }
}
