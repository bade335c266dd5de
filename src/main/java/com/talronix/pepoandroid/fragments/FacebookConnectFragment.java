/*
 * A page inside a pager that invites the user to link Facebook and, once linked, shows a friends
 * count from the preference fb_friends_on_pepo with a way to invite more. onSelected, not
 * onCreateView, chooses between the connected and disconnected layouts from the UserPreferences
 * flag each time the page is selected. A connect tap tags the helper with a referrer and tracking
 * data and calls login. The helper then calls onReady, which starts syncWithoutLogin, and
 * onPicsUpdated, which ends loading, sends an analytics completion event and shows the connected
 * layout. The host supplies FacebookConnectCallbacks through setListener, and onVerifyRequested
 * fires from a tappable phrase in the intro text.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.ProfileEditor.ProfileEditListener;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectFragment extends BaseChildPageFragment implements View.OnClickListener,
        View.OnTouchListener, ProfileEditListener, FacebookConnectHelper.FacebookListener {

    private TextView connectTextView;

    private FrameLayout loadProgress;
    private AnimationDrawable loaderAnimation;
    private TextView progressText;

    /**
     * Created once in onCreateView with this fragment as its listener, and used by every connect,
     * sync and friends-count request.
     */
    private FacebookConnectHelper fbHelper;
    private LinearLayout connectedLayout;
    private LinearLayout disconnectedLayout;
    private TextView friendsCountText;
    private TextView inviteFriendsText;
    /**
     * Set by the host through setListener rather than in onAttach. It may be null, so every use
     * checks it first.
     */
    private FacebookConnectCallbacks listener;
    private LinearLayout friendsCountLayout;
    private TextView inviteMoreText;
    private LinearLayout inviteFriendsLayout;
    /**
     * Root of the page. Its touches are consumed through onTouch, and onDetach releases its view
     * resources.
     */
    private FrameLayout rootLayout;

    public FacebookConnectFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment FacebookConnectFragment.
     */
    public static FacebookConnectFragment newInstance() {
        FacebookConnectFragment fragment = new FacebookConnectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_facebook, container, false);
        connectTextView = (TextView) view.findViewById(R.id.fb_connect_tv);
        connectTextView.setOnClickListener(this);
        // Both faces come from assets through TypefaceLoader. The bold italic face marks the
        // tappable phrase, and the regular face is applied to the whole text view.
        Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application,
                "fonts/SourceSansPro-BoldItalic.ttf");
        Typeface regularFont = TypefaceLoader.getTypeface(AppGlobals.application,
                "fonts/SourceSansPro-Regular.ttf");

        String terms = AppGlobals.application.getResources().getString(R.string.fb_connect_text);
        SpannableString ss = new SpannableString(terms);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onVerifyClicked();
            }
        };
        // The phrase must appear literally in the fb_connect_text string, and the spans cover its
        // first occurrence. The phrase is 16 characters long, so if it starts at index 40, all
        // three spans cover 40 to 56.
        String verifiedText = "verified account";
        int start = terms.indexOf(verifiedText);
        // The click span needs the LinkMovementMethod set on the text view below; without it, taps
        // on the phrase would not reach onVerifyClicked.
        ss.setSpan(clickableSpan, start, start + verifiedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The EXCLUSIVE_INCLUSIVE flag on the font and color spans extends them to any text
        // inserted at the phrase's end, unlike the click span.
        ss.setSpan(new CustomTypefaceSpan("", typeface), start, start + verifiedText.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(AppGlobals.application.getResources().getColor(R.color.color_435353)),
                start, start + verifiedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView textView = (TextView) view.findViewById(R.id.fb_connect_text_tv);
        textView.setText(ss);
        ((TextView) view.findViewById(R.id.fb_connect_text_tv)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) view.findViewById(R.id.fb_connect_text_tv)).setTypeface(regularFont, Typeface.NORMAL);

        fbHelper = new FacebookConnectHelper();
        fbHelper.setListener(this);
        connectedLayout = (LinearLayout) view.findViewById(R.id.connected_ll);
        disconnectedLayout = (LinearLayout) view.findViewById(R.id.disconnected_ll);
        friendsCountText = (TextView) view.findViewById(R.id.fb_friends_count_tv);
        loadProgress = (FrameLayout) view.findViewById(R.id.load_progress);
        loaderAnimation = (AnimationDrawable) ((ImageView) view.findViewById(R.id.saving_profile_loader)).
                getBackground();
        progressText = (TextView) view.findViewById(R.id.progress_tv);
        inviteFriendsText = (TextView) view.findViewById(R.id.invite_friends_tv);
        inviteFriendsText.setOnClickListener(this);
        friendsCountLayout = (LinearLayout) view.findViewById(R.id.friends_count_ll);
        inviteMoreText = (TextView) view.findViewById(R.id.invite_more_tv);
        inviteFriendsLayout = (LinearLayout) view.findViewById(R.id.invite_friends_ll);
        inviteFriendsLayout.setOnClickListener(this);
        rootLayout = (FrameLayout) view.findViewById(R.id.root_fl);
        // Touches on the root are consumed, as onTouch returns true for root_fl.
        rootLayout.setOnTouchListener(this);
        return view;
    }

    /**
     * Does nothing until the host has called setListener.
     */
    public void onVerifyClicked() {
        if (listener != null) {
            listener.onVerifyRequested();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called through the BaseChildPageFragment hook, so the layout matches the stored flag on
     * every visit. The connected branch also starts a fresh friends-count fetch.
     */
    @Override
    public void onSelected() {
        super.onSelected();
        if(UserPreferences.getInstance().isFbConnected()) {
            showConnectedState();
        } else {
            showDisconnectedState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login flow returns through the activity result, and the helper's callback manager
        // reports whether the result was its own. A non-OK result hides the loader here; an OK
        // result leaves it for onPicsUpdated or a failure callback.
        if (fbHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(getClass().getName(), "Facebook Connect OnActivityResult called");
            if(resultCode != Activity.RESULT_OK) {
                setLoading(false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clears the click listeners and the host callback and releases the root view's resources
        // before the base class detaches.
        if (connectTextView != null)
            connectTextView.setOnClickListener(null);
        if (inviteFriendsText != null) {
            inviteFriendsText.setOnClickListener(null);
        }
        listener = null;
        CommonUtils.releaseViewResources(rootLayout, true);
        super.onDetach();
    }

    public void setListener(FacebookConnectCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The connect tap shows the loader first so the overlay blocks the page while the helper
        // works. The referrer contacts.fbConnect tells this entry point apart from the verify
        // screen's verified.fbConnect.
        switch (v.getId()) {
            case R.id.fb_connect_tv:
                setLoading(true);
                fbHelper.setReferrer("contacts.fbConnect");
                fbHelper.setTrackingData(buildTrackingParams());
                fbHelper.login();
                trackEvent("fb_connect_click");
                break;

            // The invite text and its surrounding layout share one case, so a tap on either makes
            // the same share call, with the package name and an empty last argument.
            case R.id.invite_friends_tv:
            case R.id.invite_friends_ll:
                CommonUtils.shareToApp(getActivity(), "com.facebook.orca",
                        getResources().getString(R.string.fb_messenger), "");
                trackEvent("invite_facebook_friends");
                break;
        }
    }

    @Override
    public void onLoginResult(com.facebook.login.LoginResult result) {
    }

    @Override
    public void onReady() {
        // Login has finished. The loader is still up from the connect tap, and it now shows the
        // saving message while syncWithoutLogin runs.
        progressText.setText(AppGlobals.application.getResources().getString(R.string.saving_profile));
        fbHelper.syncWithoutLogin();
    }

    @Override
    public void onError(String message) {
        setLoading(false);
    }

    @Override
    public void onLoginFailed(ApiError apiError) {
        setLoading(false);
    }

    @Override
    public void onProfileSynced(UserData userData) {
        // Shows the disconnected layout. The connected layout appears later, from onPicsUpdated.
        showDisconnectedState();
    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public void onFriendsCount(int friendsCount) {
        // Replaces the stored count that showConnectedState drew with the count the helper
        // reports.
        showFriendsCount(friendsCount);
    }

    @Override
    public void onPicsUpdated(String profile, String cover) {
        // Treated as the end of a successful connect: the loader goes off, a completion event is
        // sent with no error code, and the connected layout is shown, which also starts a friends
        // fetch.
        setLoading(false);
        reportConnectResult(null);
        showConnectedState();
    }

    @Override
    public void onFieldUpdated(JSONObject result) {

    }

    @Override
    public void onProfileUpdateError(JSONObject error) {
        // Shows the error's msg field. optString returns an empty string instead of throwing when
        // msg is missing.
        Toast.makeText(AppGlobals.application, error.optString("msg"), Toast.LENGTH_SHORT).show();
        setLoading(false);
    }

    @Override
    public void onFieldUpdateError(JSONObject err) {

    }

    /**
     * While loading, the overlay gets this fragment as its touch listener, and onTouch consumes
     * touches on load_progress so taps do not reach the controls underneath. Passing false removes
     * that listener again.
     */
    public void setLoading(boolean what) {
        if (what) {
            loaderAnimation.start();
            loadProgress.setVisibility(View.VISIBLE);
            loadProgress.setOnTouchListener(this);
        }
        else {
            loadProgress.setVisibility(View.GONE);
            loaderAnimation.stop();
            loadProgress.setOnTouchListener(null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, and this happens only for the listed ids. Touches on
        // any other view are passed on.
        boolean consumed = false;
        switch(v.getId()) {
            case R.id.load_progress:
            case R.id.root_fl:
            case R.id.verify_account_ll:
            case R.id.account_is_verified:
                consumed = true;
                break;
        }
        return consumed;
    }

    private void showConnectedState() {
        disconnectedLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.VISIBLE);
        // Shows the stored count at once, then asks the helper for a fresh count, which arrives in
        // onFriendsCount. When nothing is stored the default is 0, which hides the count row.
        int friendsOnPepo = AppGlobals.preferences.getInt("fb_friends_on_pepo", 0);
        showFriendsCount(friendsOnPepo);
        fbHelper.fetchFriendsOnPepo();
    }

    private void showFriendsCount(int friendsOnPepo) {
        // A positive count shows the number and the invite-more wording; zero or a negative count
        // hides the row and shows the first-invite wording. For example, 3 shows the number 3 with
        // invite_more_fb_friends, while 0 shows invite_fb_friends_text with no row.
        if (friendsOnPepo > 0) {
            friendsCountText.setText(String.valueOf(friendsOnPepo));
            inviteMoreText.setText(AppGlobals.application.getResources().getString(R.string.invite_more_fb_friends));
            friendsCountLayout.setVisibility(View.VISIBLE);
        } else {
            inviteMoreText.setText(AppGlobals.application.getResources().getString(R.string.invite_fb_friends_text));
            friendsCountLayout.setVisibility(View.GONE);
        }
    }

    private void showDisconnectedState() {
        connectedLayout.setVisibility(View.GONE);
        disconnectedLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void reportConnectResult(String errorCode) {
        // Starts from the shared tracking params and adds the action. error_code is added only for
        // a non-empty code, so the null from onPicsUpdated gives an event with no error. A
        // JSONException is only printed, and the event is still sent.
        JSONObject analyticsParams = buildTrackingParams();
        try {
            analyticsParams.put("action", "fb_connect_completion");
            if(!TextUtils.isEmpty(errorCode)) {
                analyticsParams.put("error_code", errorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", analyticsParams);
    }

    /**
     * Implemented by the host and passed to setListener. onVerifyRequested is invoked from the
     * tappable phrase through onVerifyClicked.
     */
    public interface FacebookConnectCallbacks {
        void onConnectFailed();
        void onVerifyRequested();
    }
}
