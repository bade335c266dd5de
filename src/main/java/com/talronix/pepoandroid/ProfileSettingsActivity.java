/*
 * Hosts the account settings screens in one container, swapping fragments in R.id.home_layout in
 * response to callbacks from those fragments. onCreate picks a starting screen from boolean intent
 * extras (a notification-settings web view, the email editor or the phone editor). Without any of
 * those extras it falls back to the settings list added by canPause. Later screens are pushed with
 * replace plus addToBackStack, so back navigation pops them. onBackPressed is the shared exit
 * path: many callbacks just call it, and after popping an editor or web view it re-adds the
 * settings list when that list is not what remains. Some callbacks pop first and then hand a
 * result to whichever fragment is now on top, such as the chosen country or an OTP request to the
 * phone editor.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.fragments.ContactsInviteFragment;
import com.talronix.pepoandroid.fragments.CountryPickerFragment;
import com.talronix.pepoandroid.fragments.DeactivateAccountFragment;
import com.talronix.pepoandroid.fragments.EditEmailFragment;
import com.talronix.pepoandroid.fragments.EditPhoneNumberFragment;
import com.talronix.pepoandroid.fragments.FacebookConnectDisconnectFragment;
import com.talronix.pepoandroid.fragments.FacebookVerifyFragment;
import com.talronix.pepoandroid.fragments.OtpFragment;
import com.talronix.pepoandroid.fragments.SettingsWebViewFragment;
import com.talronix.pepoandroid.fragments.UserSettingFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Country;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

/**
 * Implements each hosted fragment's listener interface so those fragments report back through the
 * activity; several callbacks only pop the current screen.
 */
public class ProfileSettingsActivity extends BaseActivity
        implements UserSettingFragment.UserSettingFragmentListener,
        OtpFragment.OtpFragmentListener, BrowserFragment.OnBrowserFragmentInteractionListener,
        ContactsInviteFragment.ContactsInviteFragmentListener, CountryPickerFragment.CountryPickerListener, DeactivateAccountFragment.DeactivateListener, EditEmailFragment.OnEditEmailFragmentInteractionListener, EditPhoneNumberFragment.OnEditPhoneNumberFragmentInteractionListener, FacebookConnectDisconnectFragment.BackPressedListener, FacebookVerifyFragment.VerifyCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);
        // The connectivity view gets a top margin equal to AppGlobals.screenHeight before
        // initViews and setViewLayoutParams hand it to BaseActivity.
        FrameLayout layout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppGlobals.screenHeight;
        initViews(layout);
        setViewLayoutParams(params);
        // Runs only on a fresh start: after recreation the fragment manager restores the existing
        // screens, and adding one again would duplicate it.
        if(savedInstanceState == null) {
            // The extras are checked in this order and only the first true one takes effect; an
            // intent carrying both sms_landing and add_email opens the sms web view.
            if (getIntent().getBooleanExtra("sms_landing", false)) {
                openSettingsWebView("sms", 0L);
            } else if (getIntent().getBooleanExtra("email_landing", false)) {
                openSettingsWebView("email", 0L);
            } else if (getIntent().getBooleanExtra("notification_landing", false)) {
                openSettingsWebView("global", 0L);
            } else if (getIntent().getBooleanExtra("secret_message_landing", false)) {
                openSettingsWebView("message", 0L);
            } else if (getIntent().getBooleanExtra("add_email", false)) {
                // The email comes from the intent and the editor opens it as not verified.
                showEmailSettings(getIntent().getStringExtra("email"), false);
            } else if (getIntent().getBooleanExtra("add_phone", false)) {
                String phoneNo = getIntent().getStringExtra("phone_no");
                String dialCode = getIntent().getStringExtra("dialing_code");
                // The dial code is turned into a Country inside showPhoneSettings, and the number
                // opens as not verified.
                showPhoneSettings(dialCode, phoneNo, false);
            } else {
                // With no landing extra, the settings list becomes the root screen.
                canPause();
            }
        }
    }

    @Override
    public void onMobileNumberClicked(String dialCode, String phoneNo, boolean verified) {
        showPhoneSettings(dialCode, phoneNo, verified);
    }

    @Override
    public void onEmailClicked(String email, boolean verified) {
        showEmailSettings(email, verified);
    }

    /**
     * Replaces the current screen with the email editor, using the localized email title as both
     * the fragment tag and the back-stack name, so back returns to whatever was underneath.
     */
    public void showEmailSettings(String email, boolean verified) {
        EditEmailFragment emailFragment = EditEmailFragment.newInstance(email, verified);
        FragmentManager fragmentManager = getSupportFragmentManager();
        String emailTitle = getResources().getString(R.string.email);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_layout, emailFragment, emailTitle);
        fragmentTransaction.addToBackStack(emailTitle);
        fragmentTransaction.commit();
    }

    public void showPhoneSettings(String dialCode, String phoneNo, boolean verified) {
        // The dial code is resolved to a Country through CommonUtils before the editor is built.
        EditPhoneNumberFragment phoneFragment = EditPhoneNumberFragment.newInstance(CommonUtils.getCountryByCode(String.valueOf(dialCode)), phoneNo, verified);
        FragmentManager fragmentManager = getSupportFragmentManager();
        String phoneTitle = getResources().getString(R.string.prompt_phone);
        FragmentTransaction phoneTransaction = fragmentManager.beginTransaction();
        phoneTransaction.replace(R.id.home_layout, phoneFragment, phoneTitle);
        phoneTransaction.addToBackStack(phoneTitle);
        phoneTransaction.commit();
    }

    @Override
    public void canSeekBackward() {
        // Pops the top screen first, so the check below sees the screen beneath it; only if that
        // is the phone editor is it asked to request an OTP.
        onBackPressed();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(currentFragment instanceof EditPhoneNumberFragment) {
            ((EditPhoneNumberFragment) currentFragment).requestOtp();
        }
    }

    @Override
    public void onInviteFinished() {
        onBackPressed();
    }

    @Override
    public void onVerifyDismissed() {
        onBackPressed();
    }

    @Override
    public void onFaqClicked() {
        // Opens the FAQ page in a custom tab through CommonUtils; the terms and privacy handlers
        // below follow the same pattern with their own page and title.
        CommonUtils.openInCustomTab(this, "https://app.example/faq?ref=androidapp.account.more_info", "FAQ's", "https://app.example/");
    }

    @Override
    public void onTosClicked() {
        CommonUtils.openInCustomTab(this, "https://app.example/terms?ref=androidapp.account.more_info", "Terms", "https://app.example/");
    }

    @Override
    public void onPrivacyPolicyClicked() {
        CommonUtils.openInCustomTab(this, "https://app.example/privacy?ref=androidapp.account.more_info", "Privacy Policy", "https://app.example/");
    }

    @Override
    public void onSupportClicked() {
        CommonUtils.sendSupportEmail(this, "Example Android App Support");
    }

    @Override
    public void onDeactivateClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DeactivateAccountFragment deactivateFragment = DeactivateAccountFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The last two animations play when this entry is popped, sliding the deactivation screen
        // back out to the right.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, deactivateFragment, DeactivateAccountFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(DeactivateAccountFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    @Override
    public void onToolbarBackPressed() {
        onBackPressed();
    }

    @Override
    public void onLogoutConfirmed() {
        // Restarts the app through CommonUtils, then finishes this activity along with the
        // activities below it in the task.
        CommonUtils.restartApp();
        finishAffinity();
    }

    /**
     * Opens the country picker. Its result comes back through
     * onCountrySelected or onBackRequested.
     */
    @Override
    public void onDialCodeClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CountryPickerFragment picker = new CountryPickerFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        // The localized country-code title serves as both the picker's tag and its back-stack
        // name.
        String cCodeTitle = getResources().getString(R.string.country_code);
        fragmentTransaction.replace(R.id.home_layout, picker, cCodeTitle);
        fragmentTransaction.addToBackStack(cCodeTitle);
        fragmentTransaction.commit();
    }

    @Override
    public void onCountrySelected(Country country) {
        // Pops the picker first; only then is the phone editor back on top to receive the country.
        // If another screen is beneath it, the selection is dropped.
        onBackPressed();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(currentFragment instanceof EditPhoneNumberFragment) {
            ((EditPhoneNumberFragment) currentFragment).setCountry(country);
        }
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    @Override
    public void onTagSelected(Tag tag, int position) {
        // A null tag is ignored; otherwise the tag's name, its id and the list position go to
        // TagPageActivity.
        if(tag != null) {
            Intent intent = new Intent(this, TagPageActivity.class);
            intent.putExtra("tag_name", tag.getName());
            intent.putExtra("tag_id", tag.getId());
            intent.putExtra("position", position);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onBrowserBackRequested() {
        onBackPressed();
    }

    /**
     * country must not be null. Its code and dial code are both read to build the OTP screen.
     */
    @Override
    public void onPhoneConfirmed(Country country, String phone) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The OTP screen is built from the country's code and dial code. Its own getScreen value
        // names both the tag and the back-stack entry.
        OtpFragment otpFragment = OtpFragment.newInstance(country.getCode(), phone, country.getDialCode(), false);
        otpFragment.setFbEnabled(false);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        String screen = otpFragment.getScreen();
        fragmentTransaction.replace(R.id.home_layout, otpFragment, screen);
        fragmentTransaction.addToBackStack(screen);
        fragmentTransaction.commit();
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onSyncRequested(int currentExistingContacts, int newExistingContacts) {
        ContactsInviteFragment inviteFragment = ContactsInviteFragment.newInstance(currentExistingContacts, newExistingContacts);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // The literal "My Friends" is both the tag and the back-stack name of the invite screen,
        // which receives both contact counts.
        trans.replace(R.id.home_layout, inviteFragment, "My Friends");
        trans.addToBackStack("My Friends");
        trans.commit();
    }

    @Override
    public void onInt(int userId) {
        // Opens UserProfileActivity for the given user id.
        Intent profileIntent = new Intent();
        profileIntent.setClass(this, UserProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        startActivity(profileIntent);
    }

    @Override
    public void onItemHidden(long userId) {
        // Opens ChatActivity with the received id as conversation_id and fixed values for the
        // other extras.
        Intent conversationIntent = new Intent();
        conversationIntent.setClass(this, ChatActivity.class);
        conversationIntent.putExtra("conversation_id", userId);
        conversationIntent.putExtra("message_id", 0);
        conversationIntent.putExtra("status", "active");
        conversationIntent.putExtra("show_delete_msg_popup", false);
        conversationIntent.putExtra("position", 0);
        conversationIntent.putExtra("is_creator", false);
        startActivity(conversationIntent);
    }

    public void canPause() {
        UserSettingFragment userSettingFragment = UserSettingFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        String settingTitle = getResources().getString(R.string.settings);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Uses add rather than replace and records no back-stack entry, so the settings list
        // becomes the base screen. Pressing back on it leaves the activity.
        fragmentTransaction.add(R.id.home_layout, userSettingFragment, settingTitle);
        fragmentTransaction.commit();
    }

    @Override
    public void onVisibilityChanged(boolean checked) {}

    /**
     * Opens the Facebook connect/disconnect screen.
     */
    @Override
    public void onFacebookClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Uses the same push pattern as the deactivation screen, keyed by the fragment's simple
        // class name.
        FacebookConnectDisconnectFragment facebookDisconnectFragment = FacebookConnectDisconnectFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, facebookDisconnectFragment, FacebookConnectDisconnectFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(FacebookConnectDisconnectFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    @Override
    public void onNameClicked() {
        Intent editNameIntent = new Intent();
        editNameIntent.setClass(this, UserProfileActivity.class);
        // Opens the signed-in user's own profile in edit mode; the id is read from
        // AppGlobals.currentUser, which must be set.
        editNameIntent.putExtra("user_id", AppGlobals.currentUser.getUserId());
        editNameIntent.putExtra("edit_profile", true);
        editNameIntent.putExtra("open_profile", false);
        startActivity(editNameIntent);
    }

    @Override
    public void onFeedOptionsClicked() {
        // Each row opens the settings web view with its own section key; onCreate's landing extras
        // use the same keys.
        openSettingsWebView("feed", 0L);
    }

    @Override
    public void onSmsNotificationsClicked() {
        openSettingsWebView("sms", 0L);
    }

    @Override
    public void onEmailNotificationsClicked() {
        openSettingsWebView("email", 0L);
    }

    @Override
    public void onPushNotificationsClicked() {
        openSettingsWebView("global", 0L);
    }

    @Override
    public void onMessageMeClicked() {
        openSettingsWebView("message", 0L);
    }

    @Override
    public void onBackPressed() {
        // Branches on the screen being left, which is read before the pop.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(currentFragment instanceof UserSettingFragment) {
            // Leaving the settings list: after the pop, returnToMainIfRoot starts MainActivity if
            // CommonUtils.getTaskActivityCount reports zero.
            super.onBackPressed();
            returnToMainIfRoot();
        } else if(currentFragment instanceof EditPhoneNumberFragment) {
            // For example, after an add_phone launch the editor is the only back-stack entry.
            // Popping it empties the container, findFragmentById returns null, and the settings
            // list is added.
            super.onBackPressed();
            showSettingsIfNotSettingsRoot();
        } else if(currentFragment instanceof EditEmailFragment) {
            super.onBackPressed();
            showSettingsIfNotSettingsRoot();
        } else if(currentFragment instanceof SettingsWebViewFragment) {
            super.onBackPressed();
            showSettingsIfNotSettingsRoot();
        } else {
            // Any other screen is simply popped.
            super.onBackPressed();
        }
    }

    private void returnToMainIfRoot() {
        if (CommonUtils.getTaskActivityCount() == 0) {
            Intent i = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task instead of
            // stacking a new one above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    private void showSettingsIfNotSettingsRoot() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        // Re-adds the settings list whenever the top of the container is anything else, including
        // an empty container.
        if(!(currentFragment instanceof UserSettingFragment)) {
            canPause();
        }
    }

}
