/*
 * Shows whether the user's account is linked to Facebook and lets the user link or unlink it from
 * a settings screen with its own toolbar. refreshConnectionState reads the linked flag from
 * UserPreferences and shows either the connect button or the disconnect text. Connecting calls
 * FacebookConnectHelper.login, and the helper reports back through the FacebookListener and
 * ProfileEditListener methods: onReady starts syncWithoutLogin, and onProfileSynced redraws the
 * state and hides the loader. Disconnecting goes through an InstallDialogBuilder dialog, and
 * onInstall reads the dialog's payload string to learn which action the user confirmed. The
 * hosting context must implement BackPressedListener, which receives the toolbar back tap.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ProfileEditor.ProfileEditListener;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper.FacebookListener;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder.InstallDialogListener;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BackPressedListener} interface
 * to handle interaction events.
 */
public class FacebookConnectDisconnectFragment extends Fragment implements View.OnClickListener, ProfileEditListener, FacebookListener, InstallDialogListener {

    /**
     * Host context, cast in onAttach and cleared in onDetach, so back taps that arrive after
     * detach do nothing.
     */
    private BackPressedListener listener;
    private RelativeLayout mainLayout;
    private Toolbar toolbar;
    private ImageView backButton;
    private TextView facebookText;
    private Button connectButton;
    private TextView disconnectText;
    private FrameLayout loadProgress;
    /**
     * Background drawable of the loader image. setLoading starts and stops it together with
     * loadProgress's visibility.
     */
    private AnimationDrawable loaderAnimation;
    private TextView progressText;
    /**
     * Created on first use by getFbHelper, so it stays null until the user connects or confirms a
     * disconnect. onActivityResult and onDestroy check it for null for this reason.
     */
    private FacebookConnectHelper fbHelper;
    /**
     * One dialog serves both the confirm message and the not-allowed message. Each show call
     * overwrites the heading, text, label, cancel flag and payload.
     */
    private InstallDialogBuilder disconnectDialog;

    /**
     * Resolved once at construction from the application object, so strings can be read without
     * going through the fragment's context.
     */
    private Resources resources = AppGlobals.application.getResources();

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment FacebookConnectDisconnectFragment.
     */
    public static FacebookConnectDisconnectFragment newInstance() {
        FacebookConnectDisconnectFragment fragment = new FacebookConnectDisconnectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FacebookConnectDisconnectFragment() {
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
        View view = inflater.inflate(R.layout.fragment_facebook_connect_disconnect,
                container, false);
        // Most lookups go through mainLayout, while the loader image and the progress text are
        // found from the root view.
        mainLayout = (RelativeLayout)view.findViewById(R.id.main_rl);
        toolbar = (Toolbar)mainLayout.findViewById(R.id.app_bar);
        facebookText = (TextView)mainLayout.findViewById(R.id.facebook_text);
        connectButton = (Button)mainLayout.findViewById(R.id.fb_connect);
        disconnectText = (TextView)mainLayout.findViewById(R.id.disconnect_fb);
        loadProgress = (FrameLayout)mainLayout.findViewById(R.id.load_progress);
        // The cast requires the loader image's background to be an AnimationDrawable, because
        // setLoading starts and stops it.
        loaderAnimation = (AnimationDrawable)((ImageView)view.findViewById(R.id.saving_profile_loader)).getBackground();
        progressText = (TextView)view.findViewById(R.id.progress_tv);

        connectButton.setOnClickListener(this);
        disconnectText.setOnClickListener(this);

        // All views must be bound before this call, because it writes to facebookText and to both
        // controls.
        refreshConnectionState();
        return view;
    }

    /**
     * After this runs, exactly one of the connect button and the disconnect text is visible,
     * chosen by the stored connected flag.
     */
    private void refreshConnectionState() {
        if(UserPreferences.getInstance().isFbConnected()) {
            showConnected();
        } else {
            showNotConnected();
        }
    }

    private void showNotConnected() {
        facebookText.setText(resources.getString(R.string.fb_is_not_connected_to_pepo));
        connectButton.setVisibility(View.VISIBLE);
        disconnectText.setVisibility(View.GONE);
    }

    private void showConnected() {
        facebookText.setText(resources.getString(R.string.fb_is_connected_to_pepo));
        connectButton.setVisibility(View.GONE);
        disconnectText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the dialog on first use with the activity as context, so it must be called while the
     * fragment is attached. Later calls return the same instance. The heading and text passed to
     * the constructor are replaced by showDisconnectConfirm or showDisconnectNotAllowed before the
     * dialog is shown.
     */
    private InstallDialogBuilder getDisconnectDialog() {
        if (disconnectDialog == null) {
            disconnectDialog = new InstallDialogBuilder(resources.getString(R.string.disconnecting_facebook),
                    resources.getString(R.string.disconnect_facebook_text), getActivity());
            disconnectDialog.setListener2(this);
        }
        return disconnectDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so toolbar is already bound. The button gets the id R.id.back
        // so that onClick can route its taps.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, resources.getString(R.string.facebook));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the callback interface.
        if (context instanceof BackPressedListener) {
            listener = (BackPressedListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // The toolbar back button, the connect button and the disconnect text all share this
        // listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.back:
                if (null != listener) {
                    listener.onBackPressed();
                }
                break;

            case R.id.fb_connect:
                onConnectRequested();
                break;

            case R.id.disconnect_fb:
                showDisconnectFlow();
                break;
        }
    }

    private void showDisconnectFlow() {
        // UserPreferences decides whether unlinking is permitted. If it is not, the user sees only
        // an explanation with a single button, and no unlink takes place.
        if (UserPreferences.getInstance().isFbDisconnectAllowed()) {
            showDisconnectConfirm();
        } else {
            showDisconnectNotAllowed();
        }
    }

    private void onConnectRequested() {
        // The progress text starts with the fetching message, and onLoginResult switches it to the
        // saving message once login returns.
        progressText.setText(resources.getString(R.string.fetching_profile));
        progressText.setVisibility(View.VISIBLE);
        setLoading(true);
        getFbHelper().login();
    }

    /**
     * Creates the helper lazily and registers this fragment as its listener, so every callback
     * below comes from this one instance.
     */
    private FacebookConnectHelper getFbHelper() {
        if (fbHelper == null) {
            fbHelper = new FacebookConnectHelper();
            fbHelper.setListener(this);
        }
        return fbHelper;
    }

    private void showDisconnectConfirm() {
        // onInstall matches the payload fb_disconnect to start unlinking. The cancel button lets
        // the user back out before anything starts.
        getDisconnectDialog()
                .setHeading(resources.getString(R.string.disconnect_facebook))
                .setText(resources.getString(R.string.disconnect_facebook_text))
                .setOkLabel(resources.getString(R.string.disconnect))
                .setShowCancel(true)
                .setPayload("fb_disconnect")
                .show();
    }

    private void showDisconnectNotAllowed() {
        // The payload fb_disconnect_not_allowed falls into onInstall's default branch, so pressing
        // the button starts nothing here.
        getDisconnectDialog()
                .setHeading(resources.getString(R.string.disconnect_facebook))
                .setText(resources.getString(R.string.disconnect_fb_not_allowed))
                .setOkLabel(resources.getString(R.string.got_it))
                .setShowCancel(false)
                .setPayload("fb_disconnect_not_allowed")
                .show();
    }

    /**
     * There is nothing to undo on cancel, because loading only begins after onInstall confirms.
     */
    @Override
    public void onCancel(String payload) {

    }

    @Override
    public void onBottomClick(String payload) {

    }

    @Override
    public void onInstall(String payload) {
        // Switches on the payload set when the dialog was shown. Only the confirm dialog's payload
        // starts an unlink, which passes false to unlink.
        switch (payload) {
            case "fb_disconnect":
                progressText.setText(resources.getString(R.string.disconnecting_facebook));
                progressText.setVisibility(View.VISIBLE);
                setLoading(true);
                getFbHelper().unlink(false);
                break;

            default:
                break;
        }
    }

    /**
     * Passing true starts the animation and shows the overlay. Passing false hides the overlay,
     * then stops the animation. Each true must be followed by a false from one of the callbacks
     * below, or the overlay stays on screen.
     */
    public void setLoading(boolean what) {
        if (what) {
            loaderAnimation.start();
            loadProgress.setVisibility(View.VISIBLE);
        }
        else {
            loadProgress.setVisibility(View.GONE);
            loaderAnimation.stop();
        }
    }

    @Override
    public void onLoginResult(com.facebook.login.LoginResult result) {
        // Login succeeded but the profile is not saved yet, so the loader stays on and only its
        // message changes.
        progressText.setText(resources.getString(R.string.saving_profile));
    }

    @Override
    public void onReady() {
        // Redraws the state from preferences, then starts the profile sync. The loader stays up
        // until onProfileSynced or a failure callback runs.
        refreshConnectionState();
        fbHelper.syncWithoutLogin();
    }

    @Override
    public void onError(String message) {
        // This and the other failure callbacks only hide the loader and leave the shown connection
        // state unchanged.
        setLoading(false);
    }

    @Override
    public void onLoginFailed(ApiError apiError) {
        setLoading(false);
    }

    @Override
    public void onProfileSynced(UserData userData) {
        refreshConnectionState();
        setLoading(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listeners this fragment set on its views, the dialog and the helper, so
        // they stop calling back into it.
        connectButton.setOnClickListener(null);
        disconnectText.setOnClickListener(null);
        backButton.setOnClickListener(null);
        if (disconnectDialog != null) {
            disconnectDialog.setListener2(null);
        }
        if (fbHelper != null) {
            fbHelper.setListener(null);
        }
    }

    @Override
    public void onSessionExpired() {
        setLoading(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login flow returns through the activity result, and the helper's callback manager
        // reports whether the result was its own. For a non-OK result the loader is hidden here;
        // an OK result leaves it for the helper's callbacks to clear.
        if (fbHelper != null && fbHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(getClass().getName(), "Facebook Connect OnActivityResult called");
            if(resultCode != Activity.RESULT_OK) {
                setLoading(false);
            }
        }
    }

    @Override
    public void onFriendsCount(int friendsCount) {
        // These profile-edit callbacks only end loading, and this screen ignores their payloads.
        setLoading(false);
    }

    @Override
    public void onPicsUpdated(String profile, String cover) {
        setLoading(false);
    }

    @Override
    public void onFieldUpdated(JSONObject response) {
        setLoading(false);
    }

    @Override
    public void onProfileUpdateError(JSONObject error) {
        setLoading(false);
    }

    @Override
    public void onFieldUpdateError(JSONObject err) {
        setLoading(false);
    }

    /**
     * Implemented by the host context and called when the toolbar back button is tapped.
     */
    public interface BackPressedListener {
        void onBackPressed();
    }
}
