/*
 * Shows the signed-in user's account settings screen and hands each tap on a row to the host
 * activity through UserSettingFragmentListener. onCreateView binds the views and starts a settings
 * request on a UserRequests object. The answer arrives in onSettingsLoaded or onSettingsFailed,
 * and populateViews then fills the rows from three sources: the server response, a cached extended
 * profile, and AppGlobals.currentUser. Logout is sent to the server first, and the host is told
 * only after a successful reply. A flag stored in the arguments Bundle, together with
 * reloadPending, decides whether the settings are fetched again when the screen resumes.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.UserContact;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.UserPrivacySettings;
import com.talronix.production.R;

import java.util.Locale;

import org.json.JSONObject;

public class UserSettingFragment extends TrackedBaseFragment implements View.OnClickListener,
        UserRequests.SettingsListener, UserRequests.SoftLogoutListener {

    /**
     * Arguments key that onPause sets to true. onResume reads it to tell a return to the screen
     * from the first resume after creation.
     */
    private static String RELOADING_KEY = "reloading";
    private TextView moreInformationTv, accountActionsTv, facebookTv, connectedAppsTv, pepoVersionTv,
            verifyStatusTitleTv, emailTitleTv, mobileNumberTitleTv, feedOptionsTv;
    private ImageView progressBar, mobileNumberEdit, emailEdit, verifyStatusEdit;
    private AnimationDrawable progressAnimation;
    private UserContact basicDetails, userExtendedDetails;
    private UserPrivacySettings privacySettings;
    /**
     * hasMobileNumber and hasEmail are true only when the cached extended profile holds the value.
     * They are passed to the host as the last argument of the matching click callbacks.
     * reloadPending is set by a tap on the name row and cleared when onResume starts the reload.
     */
    private boolean hasMobileNumber, hasEmail, reloadPending;
    private UserRequests settingsLoader = new UserRequests();
    private Toolbar toolbar;
    private ImageView backButton, facebookEdit;
    /**
     * These hold whichever values populateViews last chose, from the cache or from the server
     * fallback. onClick passes them on as they are.
     */
    private String mobileNumber, mobileCountryCode, email;
    public UserSettingFragmentListener listener;
    private RelativeLayout mainLayout, nameContainer, verifyStatusContainer,
            mobileNumberContainer, emailContainer, pNotificationsContainer,
            eNotificationsContainer, sNotificationsContainer, messageMeContainer,
            supportContainer, privatePolicyContainer, tosContainer, deactiveContainer,
            logoutContainer, progressBarContainer, facebookContainer, faqContainer;
    private TextView nameTv, mobileNumberTv, emailTv, verifyTv, myAccountTv,
            notificationsTv, whoCanTv;
    /**
     * Resources come from the application object, not the hosting activity, so this initializer
     * works before the fragment is attached.
     */
    private Resources resources = AppGlobals.application.getResources();

    /**
     * Always attaches an empty Bundle. onPause and onResume call getArguments() without a null
     * check, so they depend on this.
     */
    public static UserSettingFragment newInstance() {
        UserSettingFragment f = new UserSettingFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every lookup below depends on the IDs in fragment_new_setting. A missing view would
        // cause a NullPointerException or ClassCastException here or in later lifecycle calls.
        View view = inflater.inflate(R.layout.fragment_new_setting, container, false);
        mainLayout = (RelativeLayout) view.findViewById(R.id.main_rl);
        toolbar = (Toolbar) mainLayout.findViewById(R.id.app_bar);
        progressBarContainer = (RelativeLayout) mainLayout.findViewById(R.id.progress_bar_ll);
        progressBar = (ImageView) mainLayout.findViewById(R.id.progress_bar);
        // The cast assumes the progress ImageView's background is an AnimationDrawable. This field
        // also serves as the "view still alive" marker checked by the load callbacks.
        progressAnimation = (AnimationDrawable) progressBar.getBackground();

        nameContainer = (RelativeLayout) mainLayout.findViewById(R.id.name_container);
        emailContainer = (RelativeLayout) mainLayout.findViewById(R.id.email_container);
        mobileNumberContainer = (RelativeLayout) mainLayout.findViewById(R.id.mobile_number_container);
        verifyStatusContainer = (RelativeLayout) mainLayout.findViewById(R.id.verify_status_container);
        facebookContainer = (RelativeLayout) mainLayout.findViewById(R.id.facebook_container);
        pNotificationsContainer = (RelativeLayout) mainLayout.findViewById(R.id.p_notifications_container);
        sNotificationsContainer = (RelativeLayout) mainLayout.findViewById(R.id.s_notifications_container);
        eNotificationsContainer = (RelativeLayout) mainLayout.findViewById(R.id.e_notifications_container);
        messageMeContainer = (RelativeLayout) mainLayout.findViewById(R.id.message_me_container);
        supportContainer = (RelativeLayout) mainLayout.findViewById(R.id.support_container);
        faqContainer = (RelativeLayout) mainLayout.findViewById(R.id.faq_container);
        privatePolicyContainer = (RelativeLayout) mainLayout.findViewById(R.id.private_policy_container);
        tosContainer = (RelativeLayout) mainLayout.findViewById(R.id.tos_container);
        deactiveContainer = (RelativeLayout) mainLayout.findViewById(R.id.deactive_container);
        logoutContainer = (RelativeLayout) mainLayout.findViewById(R.id.logout_container);

        nameTv = (TextView) nameContainer.findViewById(R.id.name_tv);
        verifyTv = (TextView) verifyStatusContainer.findViewById(R.id.verify_tv);
        verifyStatusTitleTv = (TextView) verifyStatusContainer.findViewById(R.id.verify_status_title_tv);
        mobileNumberTv = (TextView) mobileNumberContainer.findViewById(R.id.mobile_number_tv);
        mobileNumberTitleTv = (TextView) mobileNumberContainer.findViewById(R.id.mobile_number_title_tv);
        emailTv = (TextView) emailContainer.findViewById(R.id.email_tv);
        emailTitleTv = (TextView) emailContainer.findViewById(R.id.email_title_tv);
        facebookTv = (TextView) facebookContainer.findViewById(R.id.facebook_tv);
        feedOptionsTv = (TextView) mainLayout.findViewById(R.id.feed_options_tv);

        myAccountTv = (TextView) mainLayout.findViewById(R.id.my_account_tv);
        notificationsTv = (TextView) mainLayout.findViewById(R.id.notifications_tv);
        whoCanTv = (TextView) mainLayout.findViewById(R.id.who_can_tv);
        moreInformationTv = (TextView) mainLayout.findViewById(R.id.more_information_tv);
        accountActionsTv = (TextView) mainLayout.findViewById(R.id.account_actions_tv);
        connectedAppsTv = (TextView) mainLayout.findViewById(R.id.connected_apps_tv);

        mobileNumberEdit = (ImageView) mobileNumberContainer.findViewById(R.id.mobile_number_edit);
        emailEdit = (ImageView) emailContainer.findViewById(R.id.email_edit);
        facebookEdit = (ImageView) facebookContainer.findViewById(R.id.facebook_edit);
        pepoVersionTv = (TextView) mainLayout.findViewById(R.id.pepo_version_tv);

        verifyStatusEdit = (ImageView) verifyStatusContainer.findViewById(R.id.verify_status_edit);
        // Both listeners are registered before loadSettings is called, so a response always has
        // somewhere to go.
        settingsLoader.setSettingsListener(this);
        settingsLoader.setSoftLogoutListener(this);

        // Loading starts as soon as the view exists, and the spinner is shown until
        // onSettingsLoaded or onSettingsFailed hides it.
        settingsLoader.loadSettings();
        showProgress(true);
        return mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The back button is built in code, not in the layout. It gets the id R.id.back so that
        // onClick's switch can send it to onToolbarBackPressed.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        // The title is the part of the fragment tag before the first underscore; for example, a
        // tag "Settings_2" gives "Settings". The fragment therefore has to be added with a tag.
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, getTag().split("_")[0]);

        mobileNumberContainer.setOnClickListener(this);
        emailContainer.setOnClickListener(this);
        logoutContainer.setOnClickListener(this);
        nameContainer.setOnClickListener(this);
        // This attaches the verify-row listener unconditionally. updateVerifyStatus may later
        // remove it, but it only wins if it runs after this line.
        verifyStatusContainer.setOnClickListener(this);
        pNotificationsContainer.setOnClickListener(this);
        eNotificationsContainer.setOnClickListener(this);
        sNotificationsContainer.setOnClickListener(this);
        messageMeContainer.setOnClickListener(this);
        supportContainer.setOnClickListener(this);
        faqContainer.setOnClickListener(this);
        privatePolicyContainer.setOnClickListener(this);
        tosContainer.setOnClickListener(this);
        deactiveContainer.setOnClickListener(this);
        facebookContainer.setOnClickListener(this);
        feedOptionsTv.setOnClickListener(this);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement UserSettingFragmentListener. Otherwise attaching fails
        // at once with a RuntimeException instead of failing silently later.
        if (context instanceof UserSettingFragmentListener) {
            listener = (UserSettingFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement UserSettingFragmentListener");
        }
    }

    /**
     * Starting or stopping the frame animation and toggling the overlay container are kept
     * together, so the animation never runs while the overlay is gone.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressAnimation.start();
            progressBarContainer.setVisibility(View.VISIBLE);
        } else {
            progressAnimation.stop();
            progressBarContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here is why every callback in onClick and onSoftLogoutResponse
        // checks for null before using it.
        listener = null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Every click listener set in onActivityCreated and updateVerifyStatus is removed so that
        // the views drop their reference to this fragment.
        backButton.setOnClickListener(null);
        mobileNumberContainer.setOnClickListener(null);
        emailContainer.setOnClickListener(null);
        logoutContainer.setOnClickListener(null);
        nameContainer.setOnClickListener(null);
        verifyStatusContainer.setOnClickListener(null);
        pNotificationsContainer.setOnClickListener(null);
        eNotificationsContainer.setOnClickListener(null);
        sNotificationsContainer.setOnClickListener(null);
        messageMeContainer.setOnClickListener(null);
        supportContainer.setOnClickListener(null);
        faqContainer.setOnClickListener(null);
        privatePolicyContainer.setOnClickListener(null);
        tosContainer.setOnClickListener(null);
        deactiveContainer.setOnClickListener(null);
        feedOptionsTv.setOnClickListener(null);
        facebookContainer.setOnClickListener(null);


        // Nulling progressAnimation marks the view as torn down. onSettingsLoaded and
        // onSettingsFailed check it and ignore any response that arrives after this point.
        if (progressAnimation != null) {
            progressAnimation.stop();
            progressAnimation = null;
        }
        CommonUtils.releaseViewResources(mainLayout, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload happens only if the screen was paused before (the flag is written by onPause)
        // and the name row was tapped. The first resume after creation sees no flag, so it does
        // not repeat the load started in onCreateView.
        if (getArguments().getBoolean(RELOADING_KEY) && reloadPending) {
            reloadPending = false;
            settingsLoader.loadSettings();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is written on every pause and never cleared, so after the first pause the reload
        // depends on reloadPending alone.
        getArguments().putBoolean(RELOADING_KEY, true);
    }

    @Override
    public void onSettingsLoaded(UserContact basicResponse, UserPrivacySettings privacySettings) {
        // A null animation means onDestroy has already run. Touching the views then would act on
        // released resources, so the result is dropped.
        if (progressAnimation == null) {
            return;
        }
        showProgress(false);
        this.basicDetails = basicResponse;
        this.privacySettings = privacySettings;
        populateViews();
    }

    /**
     * Fills rows in a fixed order. Privacy flags decide which rows show. The cached extended
     * profile fills mobile, email and the Facebook id. The server's basic details fill in values
     * the cache lacked. Finally the Facebook state and the app version are set. This method only
     * makes views visible and never hides them again.
     */
    private void populateViews() {
        if (privacySettings != null) {
            // Each section header is shown when at least one of its rows is shown. For example,
            // push notifications alone are enough to reveal notificationsTv.
            if (privacySettings.showEmailNotifications()) {
                eNotificationsContainer.setVisibility(View.VISIBLE);
                notificationsTv.setVisibility(View.VISIBLE);
            }
            if (privacySettings.showPushNotifications()) {
                pNotificationsContainer.setVisibility(View.VISIBLE);
                notificationsTv.setVisibility(View.VISIBLE);
            }
            if (privacySettings.showSmsNotifications()) {
                sNotificationsContainer.setVisibility(View.VISIBLE);
                notificationsTv.setVisibility(View.VISIBLE);
            }
            if (privacySettings.showMessageMe()) {
                messageMeContainer.setVisibility(View.VISIBLE);
                whoCanTv.setVisibility(View.VISIBLE);
            }
            if (privacySettings.showDeactivate()) {
                deactiveContainer.setVisibility(View.VISIBLE);
                accountActionsTv.setVisibility(View.VISIBLE);
            }
            if (privacySettings.showLogout()) {
                logoutContainer.setVisibility(View.VISIBLE);
                accountActionsTv.setVisibility(View.VISIBLE);
            }
            // The dial code from the privacy settings is saved to preferences on every load,
            // independent of the rows drawn here.
            UserPreferences.getInstance().setDialCode(privacySettings.getDialCode())
                    .commit();
            connectedAppsTv.setVisibility(View.VISIBLE);
            facebookContainer.setVisibility(View.VISIBLE);
        }

        UserData userDetail = AppGlobals.currentUser;
        // This must be assigned before updateVerifyStatus runs, because that method reads
        // userExtendedDetails to decide whether the user can still verify.
        userExtendedDetails = CachedEntityGetter.getInstance().getUserExtendedDetails(userDetail.getUserId());
        nameTv.setText(userDetail.getFullName());

        updateVerifyStatus(userDetail);

        if (userExtendedDetails != null) {
            mobileCountryCode = userExtendedDetails.getDialingCode();
            mobileNumber = userExtendedDetails.getPhoneNo();
            // A number counts as present only when both the dialing code and the number are
            // non-empty. If either is missing, the row is drawn in the "missing" style with red
            // text, a missing icon and a red arrow.
            if (TextUtils.isEmpty(mobileCountryCode) || TextUtils.isEmpty(mobileNumber)) {
                hasMobileNumber = false;
                mobileNumberTv.setText("");
                mobileNumberTv.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.
                        getDrawable(R.drawable.missing_icon), null);
                mobileNumberTv.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_10));
                mobileNumberTitleTv.setTextColor(resources.getColor(R.color.color_d0021b));
                mobileNumberTv.setTextColor(resources.getColor(R.color.color_d0021b));
                mobileNumberEdit.setImageDrawable(resources.getDrawable(R.drawable.red_rightarrow));
            } else {
                hasMobileNumber = true;
                mobileNumberTitleTv.setTextColor(resources.getColor(R.color.color_435353));
                mobileNumberTv.setTextColor(resources.getColor(R.color.color_435353));
                // getFormattedMobileNumber reads the mobileCountryCode and mobileNumber fields set
                // just above, so these assignments must come first.
                mobileNumberTv.setText(getFormattedMobileNumber());
                mobileNumberTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                mobileNumberEdit.setImageDrawable(resources.getDrawable(R.drawable.grey_rightarrow));
            }

            email = userExtendedDetails.getEmail();
            if (TextUtils.isEmpty(email)) {
                hasEmail = false;
                emailTv.setText("");
                emailTv.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.missing_icon), null);
                emailTv.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_10));
                emailTitleTv.setTextColor(resources.getColor(R.color.color_d0021b));
                emailTv.setTextColor(resources.getColor(R.color.color_d0021b));
                emailEdit.setImageDrawable(resources.getDrawable(R.drawable.red_rightarrow));

            } else {
                hasEmail = true;
                emailTv.setText(email);
                emailTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                emailEdit.setImageDrawable(resources.getDrawable(R.drawable.grey_rightarrow));
                emailTitleTv.setTextColor(resources.getColor(R.color.color_435353));
                emailTv.setTextColor(resources.getColor(R.color.color_435353));
            }

            // The Facebook id is saved only when the cache has one. A null id leaves any earlier
            // stored value in place.
            if (userExtendedDetails.getFbUserId() != null) {
                UserPreferences.getInstance().setFbUserId(userExtendedDetails.getFbUserId()).commit();
            }
        }

        if (basicDetails != null) {

            // Fallback to the server copy. The value is shown but stays in red, and hasEmail stays
            // false. The email field now holds the server value, and onClick passes it on.
            if (!hasEmail) {
                email = basicDetails.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    emailTv.setText(email);
                    emailTitleTv.setTextColor(resources.getColor(R.color.color_d0021b));
                    emailTv.setTextColor(resources.getColor(R.color.color_d0021b));
                }
            }
            // The same fallback for the number. Both parts must be non-empty before formatting,
            // which keeps getFormattedMobileNumber away from a null substring.
            if (!hasMobileNumber) {
                mobileCountryCode = basicDetails.getDialingCode();
                mobileNumber = basicDetails.getPhoneNo();
                if (!TextUtils.isEmpty(mobileCountryCode) && !TextUtils.isEmpty(mobileNumber)) {
                    mobileNumberTv.setText(getFormattedMobileNumber());
                    mobileNumberTitleTv.setTextColor(resources.getColor(R.color.color_d0021b));
                    mobileNumberTv.setTextColor(resources.getColor(R.color.color_d0021b));
                }
            }
        }

        // The connected state comes from preferences, not from the loaded settings. When it is
        // false, the row gets the same missing-icon and red-arrow style as the other empty fields.
        if(UserPreferences.getInstance().isFbConnected()){
            facebookTv.setText(resources.getString(R.string.connected));
        } else {
            facebookTv.setText("");
            facebookTv.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.missing_icon), null);
            facebookTv.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_10));
            facebookEdit.setImageDrawable(resources.getDrawable(R.drawable.red_rightarrow));
        }

        // The format string receives a single argument: appVersion followed by
        // bundleVersion in parentheses. Locale.US keeps the output independent of the device
        // locale.
        String pepoVersion = String.format(Locale.US,
                resources.getString(R.string.pepo_version),
                        AppGlobals.appVersion + "" + " (" +
                        AppGlobals.bundleVersion + ")");

        pepoVersionTv.setText(pepoVersion);

    }


    /**
     * Builds "+code-rest" by cutting the code's length off the front of the stored number. For
     * example, code "44" and number "447700900123" give "+44-7700900123". Callers only invoke it
     * when both fields are non-empty.
     */
    private String getFormattedMobileNumber() {
        String phoneNumber = mobileNumber;
        String formattedNumber = "";
        formattedNumber += String.format(Locale.US, "+%s-", mobileCountryCode);
        // The stored number begins with the country code, which is shown separately
        formattedNumber += TextUtils.isEmpty(mobileCountryCode) ? phoneNumber :
                phoneNumber.substring(mobileCountryCode.length());
        return formattedNumber;
    }

    /**
     * Chooses one of three looks. Verified or internal users get a checked icon and a row that
     * does nothing when tapped. Users not yet verified who have a Facebook id get a grey, tappable
     * "not verified" row. Anyone else gets the red "missing" style, still tappable.
     */
    private void updateVerifyStatus(UserData userDetail) {
        if (userDetail.isVerified() ||
                userDetail.isPepoInternal()) {
            verifyTv.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(
                    R.drawable.verified_small_icon), null);
            verifyTv.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_7));
            verifyTv.setText(resources.getString(R.string.verified));
            verifyStatusEdit.setVisibility(View.INVISIBLE);
            verifyTv.setTextColor(resources.getColor(R.color.color_435353));
            verifyStatusTitleTv.setTextColor(resources.getColor(R.color.color_435353));
            // Removing the listener disables the row. This depends on running after
            // onActivityCreated attached it.
            verifyStatusContainer.setOnClickListener(null);
        } else {
            // The grey state needs both isNotVerified() and a non-empty cached Facebook id. If the
            // extended profile is null, the code falls through to the red state.
            if (userDetail.isNotVerified() && userExtendedDetails != null
                    && !TextUtils.isEmpty(userExtendedDetails.getFbUserId())) {
                verifyTv.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(
                        R.drawable.unverified_icon), null);
                verifyTv.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_10));
                verifyTv.setText(resources.getString(R.string.not_verified));
                verifyStatusEdit.setVisibility(View.VISIBLE);
                verifyTv.setTextColor(resources.getColor(R.color.color_435353));
                verifyStatusTitleTv.setTextColor(resources.getColor(R.color.color_435353));
                verifyStatusEdit.setImageDrawable(resources.getDrawable(R.drawable.grey_rightarrow));
                verifyStatusContainer.setOnClickListener(this);
            } else {
                verifyTv.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(
                        R.drawable.missing_icon), null);
                verifyTv.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_10));
                verifyTv.setText("");
                verifyStatusEdit.setVisibility(View.VISIBLE);
                verifyStatusEdit.setImageDrawable(resources.getDrawable(R.drawable.red_rightarrow));
                verifyStatusTitleTv.setTextColor(resources.getColor(R.color.color_d0021b));
                verifyTv.setTextColor(resources.getColor(R.color.color_d0021b));
                verifyStatusContainer.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onSoftLogoutResponse(JSONObject responseJson) {
        try {
            // getBoolean throws when "success" is missing or not a boolean. The catch below only
            // prints the trace, so in that case the user sees nothing.
            boolean success = responseJson.getBoolean("success");
            if (success) {
                if (listener != null) listener.onLogoutConfirmed();
            } else {
                DialogHelper.showActivityOkayDialog(getActivity(), "logout",
                        getString(R.string.something_went_wrong), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsFailed() {
        // Uses the same torn-down guard as onSettingsLoaded. On failure the spinner is simply
        // hidden, and the rows keep whatever the layout showed at first.
        if (progressAnimation == null) {
            return;
        }
        showProgress(false);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Most rows forward straight to the host. The name row also arms a
        // reload for the next resume. The logout row goes to the server first, not to the host.
        switch (view.getId()) {

            case R.id.back:
                if (listener != null)
                    listener.onToolbarBackPressed();
                break;
            case R.id.feed_options_tv:
                if (listener != null)
                    listener.onFeedOptionsClicked();
                break;

            case R.id.name_container:
                if (listener != null) {
                    // Set before calling the host, so the flag is in place when the fragment later
                    // pauses and resumes after the name is edited.
                    reloadPending = true;
                    listener.onNameClicked();
                }
                break;
            case R.id.verify_status_container:
                onVerifyStatusClicked();
                break;
            case R.id.mobile_number_container:
                if (listener != null)
                    listener.onMobileNumberClicked(mobileCountryCode, mobileNumber, hasMobileNumber);
                break;
            case R.id.email_container:
                if (listener != null)
                    listener.onEmailClicked(email, hasEmail);
                break;
            case R.id.facebook_container:
                if (listener != null)
                    listener.onFacebookClicked();
                break;
            case R.id.p_notifications_container:
                if (listener != null) {
                    listener.onPushNotificationsClicked();
                }
                break;
            case R.id.e_notifications_container:
                if (listener != null) {
                    listener.onEmailNotificationsClicked();
                }
                break;
            case R.id.s_notifications_container:
                if (listener != null) {
                    listener.onSmsNotificationsClicked();
                }
                break;
            case R.id.message_me_container:
                if (listener != null) {
                    listener.onMessageMeClicked();
                }
                break;
            case R.id.faq_container:
                if (listener != null)
                    listener.onFaqClicked();
                break;
            case R.id.support_container:
                if (listener != null)
                    listener.onSupportClicked();
                break;
            case R.id.private_policy_container:
                if (listener != null)
                    listener.onPrivacyPolicyClicked();
                break;
            case R.id.tos_container:
                if (listener != null)
                    listener.onTosClicked();
                break;
            case R.id.deactive_container:
                if (listener != null)
                    listener.onDeactivateClicked();
                break;
            case R.id.logout_container:
                // Nothing is sent to the listener here. The host learns of the logout only through
                // onSoftLogoutResponse after the server confirms it.
                if (settingsLoader != null)
                    settingsLoader.softLogout();
                break;
            default:
                break;

        }
    }

    private void onVerifyStatusClicked() {
        if (listener != null)
            listener.onVerifyStatusClicked();
    }

    /**
     * Contract the host activity must implement, enforced in onAttach. onClick calls one method
     * per row tap, and onSoftLogoutResponse calls onLogoutConfirmed after a successful server
     * logout. The boolean passed to onMobileNumberClicked and onEmailClicked is true only when the
     * cached extended profile held that value.
     */
    public interface UserSettingFragmentListener {
        void onFeedOptionsClicked();
        void onNameClicked();
        void onFacebookClicked();
        void onMobileNumberClicked(String countryCode, String numberWithoutCd, boolean editable);

        void onEmailClicked(String emailAddress, boolean editable);

        void onToolbarBackPressed();

        void onVerifyStatusClicked();

        void onLogoutConfirmed();

        void onSupportClicked();

        void onPrivacyPolicyClicked();

        void onFaqClicked();

        void onTosClicked();

        void onDeactivateClicked();

        void onMessageMeClicked();

        void onPushNotificationsClicked();

        void onEmailNotificationsClicked();

        void onSmsNotificationsClicked();
    }

}
