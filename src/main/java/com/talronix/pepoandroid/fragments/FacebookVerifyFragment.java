/*
 * Shows the account-verification screen in one of three layouts: already verified, linked to
 * Facebook but not verified, or not linked with a login button. onCreateView picks the layout
 * once: verified or internal users get the verified layout, and other users get a layout chosen by
 * the stored connected flag. The login button drives FacebookConnectHelper through login, then
 * onReady's syncWithoutLogin, then onPicsUpdated, which switches to the verified layout.
 * saveStarted records that the sync began so the host can query it. Each back button hides all
 * three layouts and notifies the host through VerifyCallbacks, which the host context must
 * implement.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.ProfileEditor.ProfileEditListener;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VerifyCallbacks} interface
 * to handle interaction events.
 */
public class FacebookVerifyFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, ProfileEditListener, FacebookConnectHelper.FacebookListener {

    private VerifyCallbacks listener;
    private View rootView;
    private LinearLayout verifyAccountLayout;
    private LinearLayout connectedNotVerifiedLayout;
    private ImageView verifyBackButton;
    private Button loginButton;
    private RelativeLayout verifiedLayout;
    private ImageView verifiedBackButton;

    private FrameLayout loadProgress;
    private AnimationDrawable loaderAnimation;
    private TextView progressText;
    private FacebookConnectHelper fbHelper;
    /**
     * Set in onReady and never reset in this class. The host reads it through isSaveStarted.
     */
    private boolean saveStarted;

    private ImageView notVerifiedBackButton;
    private TextView emailSupportText;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment FacebookVerifyFragment.
     */
    public static FacebookVerifyFragment newInstance() {
        FacebookVerifyFragment fragment = new FacebookVerifyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public FacebookVerifyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_facebook_verify, container, false);
        verifyAccountLayout = (LinearLayout) rootView.findViewById(R.id.verify_account_ll);
        verifyAccountLayout.setOnTouchListener(this);
        // Each layout holds its own back view with the same R.id.back id, so each one is looked up
        // inside its own layout. onClick handles all three in a single case.
        verifyBackButton = (ImageView) verifyAccountLayout.findViewById(R.id.back);
        verifyBackButton.setOnClickListener(this);
        loginButton = (Button) verifyAccountLayout.findViewById(R.id.fb_login_button);
        loginButton.setOnClickListener(this);
        verifiedLayout = (RelativeLayout) rootView.findViewById(R.id.account_is_verified);
        verifiedLayout.setOnTouchListener(this);
        verifiedBackButton = (ImageView) verifiedLayout.findViewById(R.id.back);
        verifiedBackButton.setOnClickListener(this);
        connectedNotVerifiedLayout = (LinearLayout) rootView.findViewById(R.id.connected_but_not_verify_account_ll);
        notVerifiedBackButton = (ImageView) connectedNotVerifiedLayout.findViewById(R.id.back);
        notVerifiedBackButton.setOnClickListener(this);
        emailSupportText = (TextView) connectedNotVerifiedLayout.findViewById(R.id.email_support);
        emailSupportText.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(verifiedBackButton, 100);
        ToolbarHelper.expandTouchArea(verifyBackButton, 100);
        ToolbarHelper.expandTouchArea(notVerifiedBackButton, 100);
        loadProgress = (FrameLayout) rootView.findViewById(R.id.load_progress);
        loaderAnimation = (AnimationDrawable) ((ImageView) rootView.findViewById(R.id.saving_profile_loader)).
                getBackground();
        progressText = (TextView) rootView.findViewById(R.id.progress_tv);
        // The layouts must be bound before the state check below, because the show methods set
        // their visibility.
        fbHelper = new FacebookConnectHelper();
        fbHelper.setListener(this);
        // Verified or internal users go straight to the verified layout, whatever the connected
        // flag says. For other users, a linked but unverified account gets the support-email
        // layout, and an unlinked account gets the login layout.
        if (AppGlobals.currentUser.isVerified() || AppGlobals.currentUser.isPepoInternal()) {
            showVerifiedState();
        } else {
            if(UserPreferences.getInstance().isFbConnected()) {
                showConnectedNotVerified();
            } else {
                showNotConnectedState();
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement VerifyCallbacks.
        if (context instanceof VerifyCallbacks) {
            listener = (VerifyCallbacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the host callback, unregisters the touch and click listeners set on the layouts
        // and buttons, and clears the helper's listener.
        super.onDetach();
        listener = null;
        verifiedLayout.setOnTouchListener(null);
        verifyAccountLayout.setOnTouchListener(null);
        verifyBackButton.setOnClickListener(null);
        loginButton.setOnClickListener(null);
        verifiedBackButton.setOnClickListener(null);
        fbHelper.setListener(null);
        connectedNotVerifiedLayout.setOnClickListener(null);
    }

    @Override
    public void onLoginResult(com.facebook.login.LoginResult result) {
    }

    /**
     * Returns true once onReady has started the profile sync, even if the sync later fails.
     */
    public boolean isSaveStarted() {
        return saveStarted;
    }

    @Override
    public void onReady() {
        // The loader is still up from the login tap and now shows the saving message. The flag is
        // set after the sync call is made.
        progressText.setText(AppGlobals.application.getResources().getString(R.string.saving_profile));
        fbHelper.syncWithoutLogin();
        saveStarted = true;
    }

    /**
     * Host callback, fired when any of the three back buttons is tapped.
     */
    public interface VerifyCallbacks {
        void onVerifyDismissed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK login result that the helper's callback manager claims hides the loader here.
        // Results the manager does not claim are ignored.
        if (fbHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(getClass().getName(), "Facebook Connect OnActivityResult called");
            if(resultCode != Activity.RESULT_OK) {
                setLoading(false);
            }
        }

    }

    @Override
    public void onError(String message) {
        // Shows the helper's message as a short toast, then hides the loader.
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
    public void onSessionExpired() {

    }

    @Override
    public void onFriendsCount(int count) {

    }

    @Override
    public void onPicsUpdated(String profile, String cover) {
        // Completion of the sync: the loader is hidden and the verified layout is shown, without
        // rechecking the user's verified flag.
        setLoading(false);
        showVerifiedState();
    }

    @Override
    public void onFieldUpdated(JSONObject result) {

    }

    @Override
    public void onProfileUpdateError(JSONObject error) {
        // Shows the error's msg field, which is an empty string when missing, then hides the
        // loader.
        Toast.makeText(AppGlobals.application, error.optString("msg"), Toast.LENGTH_SHORT).show();
        setLoading(false);
    }

    @Override
    public void onFieldUpdateError(JSONObject err) {

    }


    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Consumes touches on the overlay and on the two layouts that register this listener, so
        // taps do not pass through to views beneath them.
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

    @Override
    public void onClick(View v) {
        // The login case also matches fb_connect_tv. The referrer verified.fbConnect marks this
        // entry point, and the loader is shown before login so the overlay blocks further taps.
        switch (v.getId()) {
            case R.id.fb_connect_tv:
            case R.id.fb_login_button:
                setLoading(true);
                fbHelper.setReferrer("verified.fbConnect");
                fbHelper.login();
                break;

            case R.id.email_support:
                CommonUtils.sendSupportEmail(getActivity(), AppGlobals.application.getResources().getString(R.string.unable_to_verify));
                break;
            case R.id.back:
                // All three layouts are hidden before the host is notified.
                verifyAccountLayout.setVisibility(View.GONE);
                verifiedLayout.setVisibility(View.GONE);
                connectedNotVerifiedLayout.setVisibility(View.GONE);
                if (null != listener) {
                    listener.onVerifyDismissed();
                }
                break;
        }
    }

    /**
     * Each show method makes exactly one of the three layouts visible and hides the other two.
     */
    private void showNotConnectedState() {
        verifyAccountLayout.setVisibility(View.VISIBLE);
        verifiedLayout.setVisibility(View.GONE);
        connectedNotVerifiedLayout.setVisibility(View.GONE);
    }

    private void showVerifiedState() {
        verifiedLayout.setVisibility(View.VISIBLE);
        verifyAccountLayout.setVisibility(View.GONE);
        connectedNotVerifiedLayout.setVisibility(View.GONE);
    }

    private void showConnectedNotVerified() {
        verifiedLayout.setVisibility(View.GONE);
        verifyAccountLayout.setVisibility(View.GONE);
        connectedNotVerifiedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Passing true starts the animation, shows the overlay and makes it consume touches. Passing
     * false reverses all three steps, hiding the overlay before stopping the animation.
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
}
