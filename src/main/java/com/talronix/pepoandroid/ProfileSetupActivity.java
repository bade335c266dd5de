/*
 * Runs the profile-setup part of sign-up as a chain of fragments handed out by the
 * SignUpFlowManager singleton. onCreate records the launching intent and the current step with the
 * manager, then shows the first fragment. Whenever the manager has no next fragment, the activity
 * forwards to the manager's target activity, copying the saved intent's action, data and extras.
 * Fragments move the flow forward through canSeekBackward, which pushes the next fragment onto the
 * back stack, while a back press marks the current step as not completed before popping it. A
 * media-picker result is parked in fields by onActivityResult and shown in the profile-update
 * fragment from onPostResume.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.fragments.ImportContactsFragment;
import com.talronix.pepoandroid.fragments.GetFacebookProfileFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.InterestSelectionFragment;
import com.talronix.pepoandroid.fragments.UpdateProfileFragment;
import com.talronix.pepoandroid.fragments.TrackedBaseFragment;
import com.talronix.pepoandroid.fragments.ChannelSelectionFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.production.R;

public class ProfileSetupActivity extends BaseActivity
        implements ImportContactsFragment.OnContactsImportListener, GetFacebookProfileFragment.OnGetFacebookProfileFragmentInteractionListener, LocationFragment.LocationFragmentListener, InterestSelectionFragment.OnInterestSelectionFragmentListener, UpdateProfileFragment.UpdateProfileFragmentInteractionListener, ChannelSelectionFragment.OnChannelSelectionFragmentListener {


    private final String uploadPhotoTitle = "Upload Photo";
    /**
     * Tag and back-stack name for the location screen.
     */
    private final String getLocationTitle = "Get Location";
    private FragmentManager fragmentManager;
    /**
     * Together with the next three fields, holds one activity result from onActivityResult until
     * onPostResume consumes and resets it.
     */
    private int resultRequestCode;
    private int resultCode;
    private Intent resultData;
    private boolean resultPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saves the launching intent so its action, data and extras can be passed on when setup
        // ends.
        SignUpFlowManager.getInstance().setPendingIntent(getIntent());
        SignUpFlowManager.getInstance().setCurrentStep("Profile Setup");
        if(savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            TrackedBaseFragment initialFragment = SignUpFlowManager.getInstance().nextFragment();
            // When the manager has nothing to show, setup is skipped and the method returns before
            // any layout is set.
            if (initialFragment == null) {
                redirectToNextActivity();
                return;
            }
            // The first step is added without a back-stack entry, so back on it leaves the
            // activity.
            fragmentTransaction.add(R.id.home_layout, initialFragment, initialFragment.getScreen());
            fragmentTransaction.commit();
        }
        setContentView(R.layout.activity_profile_setup);
        FrameLayout layout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppGlobals.screenHeight;
        initViews(layout);
        setViewLayoutParams(params);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getName(), "onDestroy called!");
        super.onDestroy();
    }

    @Override
    public void canPause() {
        // Opens the media picker with request code 2, the code onPostResume checks for.
        startActivityForResult(MyApplication.getHelper().mediaPicker().setSource("profile_page").setOption(false).buildIntent(this), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only stored here; the fragment replace waits for onPostResume so it is not
        // committed before the activity's state has been restored.
        resultPending = true;
        resultRequestCode = requestCode;
        this.resultCode = resultCode;
        resultData = data;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(resultPending) {
            if(resultData == null) {
                return;
            }
            switch (resultRequestCode) {
                case 2:
                    switch(resultCode) {
                        case RESULT_OK:
                            // A missing media_id is read as 0.
                            int mediaId = resultData.getIntExtra("media_id", 0);
                            showMediaUpload(mediaId);
                            break;
                        case RESULT_CANCELED:
                            break;
                    }
                    break;
            }
        }
        // Resetting these fields keeps the same result from being handled again on a later resume.
        resultPending = false;
        resultData = null;
        resultCode = 0;
        resultRequestCode = 0;
    }

    public void showMediaUpload(int mediaId) {
        // Reuses the fragment on screen, or creates one if the container is empty, then replaces
        // it in without a back-stack entry.
        UpdateProfileFragment updateProfileFragment = (UpdateProfileFragment) getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(updateProfileFragment == null) {
            updateProfileFragment = new UpdateProfileFragment();
        }
        updateProfileFragment.setMediaId(mediaId);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_layout, updateProfileFragment, updateProfileFragment.getScreen());
        fragmentTransaction.commit();
    }

    @Override
    public void canSeekBackward() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Asks the manager for the following step; null means the flow is finished.
        TrackedBaseFragment nextFragment = SignUpFlowManager.getInstance().nextFragment();
        if (nextFragment == null) {
            redirectToNextActivity();
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.home_layout, nextFragment, nextFragment.getScreen());
            // Each later step goes on the back stack, so back returns to the previous step.
            fragmentTransaction.addToBackStack(nextFragment.getScreen());
            fragmentTransaction.commit();
        }
    }

    private void redirectToNextActivity() {
        // Nothing happens when the manager has no target class.
        if(SignUpFlowManager.getInstance().getTargetClass() != null) {
            Intent targetIntent = new Intent();
            // These flags start the target as the root of a new task, clearing this activity and
            // the rest of the sign-up stack.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            targetIntent.setClass(this, SignUpFlowManager.getInstance().getTargetClass());
            if(SignUpFlowManager.getInstance().getPendingIntent() != null) {
                Intent pendingIntent = SignUpFlowManager.getInstance().getPendingIntent();
                targetIntent.setAction(pendingIntent.getAction());
                targetIntent.setData(pendingIntent.getData());
                if (pendingIntent.getExtras() != null) {
                    targetIntent.putExtras(pendingIntent.getExtras());
                }
            }
            // Clears the manager only after its target class and pending intent have been read.
            SignUpFlowManager.clearInstance();
            startActivity(targetIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onToolbarBackPressed() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(currentFragment instanceof TrackedBaseFragment) {
            TrackedBaseFragment trackedBaseFragment = ((TrackedBaseFragment) currentFragment);
            // Marks the step being left as not completed in the flow manager before it is popped.
            SignUpFlowManager.getInstance().putStepCompleted(trackedBaseFragment.getScreen(), false);
        }
        super.onBackPressed();
        refreshNetworkViews();
    }

    @Override
    public void requestLocation(boolean isVisible) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The location screen slides up from the bottom; the zero entries mean no exit or
        // pop-enter animation.
        LocationFragment locationFragment = LocationFragment.newInstanceForSource("interests_selection", isVisible);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.home_layout, locationFragment, getLocationTitle);
        fragmentTransaction.addToBackStack(getLocationTitle);
        fragmentTransaction.commit();
    }

    @Override
    public void onLocationPicked(Place place) {
        // Pops the location screen, then passes the place to the interest selection if that screen
        // is back on top.
        onBackPressed();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(currentFragment instanceof InterestSelectionFragment) {
            ((InterestSelectionFragment) currentFragment).setLocation(place);
        }
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

}
