/*
 * Runs the sign-up flow as a chain of fragments in one container. SignUpFlowManager supplies each
 * next screen, which is added at start and later swapped in with a back-stack entry when a
 * fragment reports it is done. When the manager returns null, the user is sent to the stored
 * target activity. Location and country screens are pushed on the same container, and their result
 * is handed to the screen beneath after popping back to it. Going back marks the step being left
 * as not completed in the shared flow manager.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.fragments.ChannelSelectionFragment;
import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.fragments.CountryPickerFragment;
import com.talronix.pepoandroid.fragments.InterestSelectionFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.LoginFragment;
import com.talronix.pepoandroid.fragments.LoginSignupFragment;
import com.talronix.pepoandroid.fragments.OtpFragment;
import com.talronix.pepoandroid.fragments.TrackedBaseFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Country;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.production.R;

public class SignUpActivity extends BaseActivity implements LocationFragment.LocationFragmentListener, InterestSelectionFragment.OnInterestSelectionFragmentListener,
        LoginFragment.LoginFragmentListener, LoginSignupFragment.OnFragmentInteractionListener, OtpFragment.OtpFragmentListener,
        BrowserFragment.OnBrowserFragmentInteractionListener, ChannelSelectionFragment.OnChannelSelectionFragmentListener, CountryPickerFragment.CountryPickerListener {

    /**
     * Tag and back-stack name of the location screen pushed from the interest page.
     */
    private final String locationLabel = "Get Location";

    private static String logTag = "LoginSignupLog";

    /**
     * Gates the debug log in onCreate; while false, no message is written.
     */
    private static boolean logEnabled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(logEnabled) {
            Log.d(logTag, "SignUpActivity onCreate called");
        }
        // Only on a fresh start; after recreation the fragment manager restores the screens
        // itself, and adding here would put a second copy in the container.
        if(savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A null result means no step is left, so the user is redirected before any layout is
            // set.
            TrackedBaseFragment fragment = SignUpFlowManager.getInstance().nextFragment();
            if (fragment == null) {
                redirectAfterSignUp();
                return;
            }
            fragmentTransaction.add(R.id.home_layout, fragment, fragment.getScreen());
            // commit only schedules the add; it runs after onCreate returns, by which time
            // setContentView has created the home_layout container.
            fragmentTransaction.commit();

        }
        setContentView(R.layout.activity_signup);
        FrameLayout connectivityLayout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // A top margin equal to the screen height puts the params one full screen down, below the
        // visible area, before they are handed to setViewLayoutParams.
        frLp.topMargin = AppGlobals.screenHeight;
        initViews(connectivityLayout);
        setViewLayoutParams(frLp);
    }

    @Override
    public void canSeekBackward() {
        // Advances to the next step: the new screen replaces the current one and is recorded on
        // the back stack under its screen name, so back returns to the previous step. When the
        // manager has no step left, the flow ends in redirectAfterSignUp instead.
        FragmentManager fragmentManager = getSupportFragmentManager();
        TrackedBaseFragment fragment = SignUpFlowManager.getInstance().nextFragment();
        if (fragment == null) {
            redirectAfterSignUp();
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.home_layout, fragment, fragment.getScreen());
            ft.addToBackStack(fragment.getScreen());
            ft.commit();
        }
    }

    @Override
    public void onToolbarBackPressed() {
        onBackPressed();
    }

    /***
     * Back button or back arrow pressed.
     */
    @Override
    public void onBackPressed() {
        // The fragment still in the container is the one about to be left, so its step is marked
        // not completed before super pops it.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(f instanceof TrackedBaseFragment) {
            SignUpFlowManager.getInstance().putStepCompleted(((TrackedBaseFragment) f).getScreen(), false);
        }
        super.onBackPressed();
    }

    /***
     * Callback for user's request to pick a location while on interest selection page.
     * Show the location fragment
     * @param hasLocationData : Location data already exists
     */
    @Override
    public void requestLocation(boolean hasLocationData) {
        FragmentManager fm = getSupportFragmentManager();
        // Opened with source "interests_selection"; the result comes back through onLocationPicked
        // and a close through onPickerClosed.
        LocationFragment locationFragment = LocationFragment.newInstanceForSource("interests_selection", hasLocationData);
        FragmentTransaction ft = fm.beginTransaction();
        // Slides in from the bottom and, when popped, slides out to the bottom; 0 means no
        // animation for the other two transitions.
        ft.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        ft.replace(R.id.home_layout, locationFragment, locationLabel);
        ft.addToBackStack(locationLabel);
        ft.commit();
    }

    /***
     * Location fragment sends result of a picked location
     */
    @Override
    public void onLocationPicked(Place place) {
        // Pops the location screen first; the support FragmentActivity pops immediately, so the
        // lookup below already finds the interest screen it covered.
        onBackPressed();
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(f instanceof InterestSelectionFragment) {
            ((InterestSelectionFragment) f).setLocation(place);
        }
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void canPause() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pushes the country list over the login screen; onCountrySelected pops back and passes
        // the choice to that login screen.
        CountryPickerFragment fragment = new CountryPickerFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.home_layout, fragment, "country select");
        ft.addToBackStack("country select");
        ft.commit();
    }

    @Override
    public void onCountrySelected(Country country) {
        onBackPressed();
        // Same order as onLocationPicked: pop first, then look up the restored screen.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(f instanceof LoginFragment) {
            ((LoginFragment) f).setSelectedCountry(country);
        }
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    /***
     * Redirect to the logged in page after completing the sign up process.
     * If no target class is set, nothing happens.
     */
    private void redirectAfterSignUp() {
        Class target = SignUpFlowManager.getInstance().getTargetClass();
        if (target != null) {
            Intent intent = new Intent();
            // These flags start the target in a new task with the old one cleared, so back from
            // the target does not return to the sign-up screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(SignUpActivity.this, SignUpFlowManager.getInstance().getTargetClass());
            // Carries the action, data and extras of the stored pending intent onto the new
            // intent. With no pending intent stored, the target starts with a bare intent.
            if(SignUpFlowManager.getInstance().getPendingIntent() != null) {
                Intent pendingIntent = SignUpFlowManager.getInstance().getPendingIntent();
                intent.setAction(pendingIntent.getAction());
                intent.setData(pendingIntent.getData());
                if(pendingIntent.getExtras() != null) {
                    intent.putExtras(pendingIntent.getExtras());
                }
            }
            // Resetting the target makes a second call do nothing.
            SignUpFlowManager.getInstance().setTargetClass(null);
            // Clear the flow type unless this is the Facebook connect flow
            if (TextUtils.isEmpty(SignUpFlowManager.getInstance().getFlowType()) || !SignUpFlowManager.getInstance().getFlowType().equalsIgnoreCase("signUpWith.fbConnect")) {
                SignUpFlowManager.getInstance().setFlowType("");
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onPoliciesClicked() {
        CommonUtils.openInCustomTab(SignUpActivity.this, "https://www.company.example/privacy?ref=androidapp.account.more_info"
                , "Privacy Policy", "https://www.company.example/");
    }

    @Override
    public void onTermsClicked() {
        CommonUtils.openInCustomTab(SignUpActivity.this, "https://www.company.example/terms?ref=androidapp.account.more_info"
                , "Terms", "https://www.company.example/");
    }

    @Override
    public void onBrowserBackRequested() {
        onBackPressed();
    }
}
