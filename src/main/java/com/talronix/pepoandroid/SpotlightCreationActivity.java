/*
 * Runs spotlight creation in one fragment container. The camera fragment starts outside the back
 * stack, and a captured image or recorded video swaps in the matching preview. Tags, channel and
 * location screens are layered over the preview by hiding it and adding the new screen. Since the
 * back stack is not observed, currentFragment is set by hand with each transaction and in
 * onBackPressed, while previousFragment keeps the preview that layered screens report back to.
 * Leaving from the camera marks the stack to be cleared in onStop, and refreshNetworkViews adds or
 * removes network views on the home layout.
 */
package com.talronix.pepoandroid;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.customview.toolcomponents.PostOptionsView;
import com.talronix.pepoandroid.fragments.AddTagsFragment;
import com.talronix.pepoandroid.fragments.ChooseChannelFragment;
import com.talronix.pepoandroid.fragments.GalleryFragment;
import com.talronix.pepoandroid.fragments.GpuImageCameraFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.SpotlightFragment;
import com.talronix.pepoandroid.fragments.SpotlightImagePreviewFragment;
import com.talronix.pepoandroid.fragments.SpotlightVideoPreviewFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ScreenOrientation;
import com.talronix.pepoandroid.helpers.ViewModel.MessageComposerViewModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.production.R;

import java.io.File;

/**
 * All actions pertaining to SPOTLIGHT creation happen inside this activity.
 */
public class SpotlightCreationActivity extends BaseActivity implements PostOptionsView.Listener,
        ChooseChannelFragment.ChannelSelectionListener, GpuImageCameraFragment.OnGpuImageCameraFragmentInteractionListener,
        SpotlightVideoPreviewFragment.PreviewInteractionListener, LocationFragment.LocationFragmentListener,
        SpotlightImagePreviewFragment.SpotlightListener, AddTagsFragment.FragmentInteractionListener{

    /**
     * Same manager that getSupportFragmentManager returns; some methods fetch it again into a
     * local of the same name.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * currentFragment is the screen this class treats as visible and drives onBackPressed.
     * previousFragment is set only when a preview is shown, to that preview, and receives tag,
     * channel and location results.
     */
    private Fragment currentFragment = null, previousFragment = null;
    private CustomFrameLayout homeLayout;
    /**
     * Set when back is pressed on the camera; onStop then empties the fragment stack.
     */
    private boolean clearStackOnStop = false;

    private long chatId;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_spotlight_creation);
        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        if(null != homeLayout) {
            homeLayout.setActivity(this);
        }
        FrameLayout connectivityLayout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frLp.topMargin = AppGlobals.screenHeight;
        initViews(connectivityLayout);
        setViewLayoutParams(frLp);
        // A missing extra gives 0, which the camera receives as true through chatId == 0 and the
        // previews receive as is.
        chatId = getIntent().getLongExtra("chat_id", 0);
        source = getIntent().getStringExtra("source");
        startVideoCreation();
    }

    /***
     * Do necessary preprocessing on resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.hideKeyboard(this);
        ScreenOrientation.lockPortrait(SpotlightCreationActivity.this);

        applySystemUiFlags();
        // Uses the string resource; onPause switches to a fixed literal.
        setErrorText(getResources().getString(R.string.lost_internet_connection));

    }

    @Override
    public void onPause() {
        super.onPause();
        setErrorText("No Internet Connection");
    }

    /**
     * Skipping super keeps the view and fragment state out of the bundle, so no fragments are
     * restored and a recreated activity starts over at the camera through onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // NO OP
    }

    /**
     * Also skips super, so nothing is read back from a bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // NO OP
    }

    /**
     * Start video creation
     */
    private void startVideoCreation() {
        addCameraFragment();
    }

    /***
     * Add the camera fragment as the first screen.
     */
    private void addCameraFragment() {
        // Added without a back-stack entry, so no pop removes it; previews return to it by popping
        // their own entry.
        Fragment fragment = GpuImageCameraFragment.newSpotlightInstance(chatId == 0);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.home_layout, fragment, "GpuCameraFragment");
        ft.commit();
        // Runs the add at once, so the camera is attached and findable by its tag before anything
        // else happens.
        fragmentManager.executePendingTransactions();
        currentFragment = fragment;
    }

    /***
     * Set the system UI visibility flags for the running API level.
     */
    public void applySystemUiFlags() {
        // Three cases by API level: 12 to 18 get one flag value, 19 and up another, and 11 or
        // lower keep the default. For example, SDK 16 sets 8 and SDK 21 sets 0x00001000.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View decorView = getWindow().getDecorView();
            int uiOptions = 8;
            decorView.setSystemUiVisibility(uiOptions);
        } else if (Build.VERSION.SDK_INT >= 19) {
            int uiOptions = 0x00001000;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * @return current fragment value.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }
    /***
     * GPUImageCameraFragment sends the folder of a video that was recorded.
     * Present the user with the video preview fragment.
     * @param folderPath Path to the folder holding the recorded video parts
     * @param rotation rotation angle of the video.
     */
    @Override
    public void onVideoReady(String folderPath, int rotation) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The preview gets the path of the first part, its own tag as a name, and chatId and
        // source from the intent.
        Fragment fragment = SpotlightVideoPreviewFragment.newInstance(initVideoPath(folderPath), rotation, "SpotlightVideoPreview", chatId, source);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_layout, fragment, "SpotlightVideoPreview");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        currentFragment = fragment;
        // Both fields now point to the preview: it is current, and it is the screen that later
        // tag, channel and location results go to.
        previousFragment = currentFragment;
    }

    /**
     * Add the Part1.mp4 path to end of the path provided
     * @param folderPath path to videos directory with all parts
     * @return folderPath with Part1.mp4 appended to it
     */
    private String initVideoPath(String folderPath) {
        // For example, "/data/videos" becomes "/data/videos/Part1.mp4", since File.separator is
        // "/" on Android.
        return folderPath + File.separator + "Part1.mp4";
    }

    @Override
    public void onGalleryRequested() {
        // NO OP
    }

    @Override
    public void onCameraCloseRequested() {
        onBackPressed();
    }

    /***
     * GPUImageCameraFragment sends the URI for an image that was captured.
     * Present the user with the image preview fragment.
     * @param imageUri URI of the captured image
     */
    @Override
    public void onImageReady(String imageUri) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = SpotlightImagePreviewFragment.newInstance(imageUri, 0, "SpotlightImagePreview", chatId, source);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_layout, fragment, "SpotlightImagePreview");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        currentFragment = fragment;
        previousFragment = currentFragment;
    }

    @Override
    public void onCloseRequested() {
        onBackPressed();
    }

    /***
     * Callback for user's request to pick a location. Show the location fragment.
     */
    @Override
    public void onLocationRequested() {
        LocationFragment locationFragment = LocationFragment.newInstance();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Hiding and adding, rather than replacing, keeps the preview alive underneath so
        // onLocationPicked can still write to it; popping the entry undoes both the hide and the
        // add.
        ft.hide(currentFragment);
        ft.add(R.id.home_layout, locationFragment, "Get Location");
        ft.addToBackStack(null);
        ft.commit();
        currentFragment = locationFragment;
    }

    /***
     * For closing location picker
     */
    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    /***
     * Location fragment sends the picked place; hand it to the preview fragment
     */
    @Override
    public void onLocationPicked(Place place) {
        if (previousFragment != null && previousFragment instanceof SpotlightImagePreviewFragment) {
            ((SpotlightImagePreviewFragment)previousFragment).setPlace(place);
        } else if (previousFragment != null && previousFragment instanceof SpotlightVideoPreviewFragment) {
            ((SpotlightVideoPreviewFragment)previousFragment).setLocation(place);
        }
        // The list is still current, so back pops it (the preview's own boxes stay as they are).
        onBackPressed();
    }

    @Override
    public void onCloseRequested3() {
        onBackPressed();
    }

    /***
     * Callback for user's request to pick a location. Show the location fragment.
     */
    @Override
    public void onVideoLocationRequested() {
        // Stops preview playback while the list covers it; onBackPressed restarts it once the
        // preview is current again.
        pauseVideoPreviewFragment();
        LocationFragment locationFragment = LocationFragment.newInstance();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.hide(currentFragment);
        ft.add(R.id.home_layout, locationFragment, "Get Location");
        ft.addToBackStack(null);
        ft.commit();
        currentFragment = locationFragment;
    }

    /***
     * Do necessary actions before going back
     */
    @Override
    public void onBackPressed() {
        try {
            Log.d(this.getClass().getName(), "onBackPressed started at : " + System.currentTimeMillis());
            // Each branch pops through super only when the current screen does not handle back
            // itself, then resets currentFragment to the screen the pop reveals.
            if (currentFragment instanceof GalleryFragment) {
                boolean oB = ((GalleryFragment)currentFragment).onBackPressed();
                if (oB) {
                    // The gallery's own handler returns whether the activity should pop.
                    super.onBackPressed();
                }
            } else if (currentFragment instanceof GpuImageCameraFragment) {
                // The pop below may finish the activity; the flag makes onStop clear the fragment
                // stack afterwards.
                clearStackOnStop = true;
                super.onBackPressed();
            } else if (currentFragment instanceof AddTagsFragment || currentFragment instanceof ChooseChannelFragment) {
                // previousFragment must be a SpotlightFragment here. showPostOptions(true) reverses
                // the showPostOptions(false) set when tags or channels were opened.
                currentFragment = previousFragment;
                ((SpotlightFragment)currentFragment).showPostOptions(true);
                super.onBackPressed();
            } else if (currentFragment instanceof LocationFragment) {
                // currentFragment goes back to previousFragment, the preview the location screen
                // was added over.
                currentFragment = previousFragment;
                super.onBackPressed();
            } else if (currentFragment instanceof SpotlightImagePreviewFragment) {
                // The preview closes its own picker, suggestions or caption box first.
                if (!((SpotlightImagePreviewFragment) currentFragment).handleBack()) {
                    super.onBackPressed();
                    // The preview replaced the camera, so popping it brings the camera back, found
                    // again by the tag it was added with.
                    currentFragment = fragmentManager.findFragmentByTag("GpuCameraFragment");
                }
            } else if (currentFragment instanceof SpotlightVideoPreviewFragment) {
                if (!((SpotlightVideoPreviewFragment) currentFragment).handleBack()) {
                    super.onBackPressed();
                    currentFragment = fragmentManager.findFragmentByTag("GpuCameraFragment");
                }
            } else {
                super.onBackPressed();
            }
            Log.d(this.getClass().getName(), "onBackPressed finished at : " + System.currentTimeMillis());
            // Runs after every branch, so returning to the video preview from location, tags or
            // channel resumes the playback paused on the way out.
            if (currentFragment instanceof SpotlightVideoPreviewFragment) {
                ((SpotlightVideoPreviewFragment)currentFragment).setVideoPlaying(true);
            }
        } catch(Exception e) {
            // Exceptions are printed, and the press has no further effect.
            e.printStackTrace();
        }
    }

    /**
     * When the activity is stopped after leaving the camera, clear the camera fragment stack
     */
    @Override
    public void onStop() {
        Log.d(this.getClass().getName(), "onStop called! clearStack : " + clearStackOnStop);
        if (clearStackOnStop) {
            // Done before super.onStop.
            clearCameraStack();
        }
        super.onStop();
    }

    /**
     * Clean up before destroying the activity
     */
    @Override
    public void onDestroy() {
        Log.d(this.getClass().getName(), "onDestroy called!");
        // Drops the fragment references and detaches the activity from the layout; the delayed
        // runnable in refreshNetworkViews checks homeLayout for null for this reason.
        previousFragment = null;
        currentFragment = null;
        if (null != homeLayout) {
            homeLayout.setActivity(null);
            homeLayout = null;
        }
        super.onDestroy();
    }

    /**
     * If current fragment is Video preview, make sure the video stops playing until we are back there
     */
    private void pauseVideoPreviewFragment() {
        // Does nothing for any other screen, so callers may call it whatever is current.
        if (currentFragment instanceof SpotlightVideoPreviewFragment) {
            ((SpotlightVideoPreviewFragment) currentFragment).setVideoPlaying(false);
        }
    }

    /**
     * Opens the tag picker for the current spotlight.
     */
    @Override
    public void onTagsClicked() {
        // Only acts on a SpotlightFragment; from any other screen the click is ignored.
        if (currentFragment instanceof SpotlightFragment) {
            pauseVideoPreviewFragment();
            ((SpotlightFragment)currentFragment).showPostOptions(false);
            // The tags screen starts from the pending message id and current tags of the
            // spotlight's view model.
            MessageComposerViewModel viewModel = ((SpotlightFragment)currentFragment).getViewModel();
            long pendingMessageId = viewModel.getPendingMessageId();
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddTagsFragment addTagsFragment = AddTagsFragment.newInstance("message_creation_flow", pendingMessageId, viewModel.getTags());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.hide(currentFragment);
            // The tag and back-stack name end with the message id; for example, id 42 gives "Add
            // Tags_message_creation_flow42".
            fragmentTransaction.add(R.id.home_layout, addTagsFragment, "Add Tags_message_creation_flow" + (pendingMessageId));
            fragmentTransaction.addToBackStack("Add Tags_message_creation_flow" + (pendingMessageId));
            fragmentTransaction.commit();
            currentFragment = addTagsFragment;
        }
    }

    /**
     * Presents the channel selection screen for the current spotlight.
     */
    @Override
    public void onChannelClicked() {
        if (currentFragment instanceof SpotlightFragment) {
            pauseVideoPreviewFragment();
            ((SpotlightFragment)currentFragment).showPostOptions(false);
            MessageComposerViewModel viewModel = ((SpotlightFragment)currentFragment).getViewModel();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The channel screen starts from the view model's conversation id, type, location, and
            // tags converted by CommonUtils to a JSON array.
            Fragment chooseChannelFragment = ChooseChannelFragment.newInstance(viewModel.getConversationDataId(), viewModel.getType(), CommonUtils.tagsToJsonArray(viewModel.getTags()), viewModel.getLocation());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(R.id.home_layout, chooseChannelFragment, chooseChannelFragment.getTag());
            fragmentTransaction.addToBackStack(chooseChannelFragment.getTag());
            fragmentTransaction.commit();
            currentFragment = chooseChannelFragment;
        }
    }


    /**
     * Submits the current spotlight and closes the activity when the submit succeeds.
     */
    @Override
    public void onPost(Bundle bundle) {
        // submit decides the outcome: true closes the activity, false leaves the screen open.
        if (currentFragment instanceof SpotlightFragment && ((SpotlightFragment)currentFragment).getViewModel().submit()) {
            finish();
        }
    }

    @Override
    public void onLocationClicked() {
        // NO OP
    }

    /**
     * Called when user clicks on x to close screen.
     */
    @Override
    public void onCloseClicked() {
        onBackPressed();
    }

    /**
     * ChooseChannelFragment sends the selected conversationId
     */
    @Override
    public void onChannelSelected(long conversationId) {
        // Reads the preview kept in previousFragment, not the channel list that is current.
        if (previousFragment instanceof SpotlightFragment) {
            MessageComposerViewModel viewModel = ((SpotlightFragment)previousFragment).getViewModel();
            viewModel.setConversation(conversationId, false);
        }
        // Back then pops the channel list, makes the preview current and shows its post options
        // again.
        onBackPressed();
    }

    /**
     * Called when user clicks on back button on Add tags fragment.
     */
    @Override
    public void onFragmentClose() {
        onBackPressed();
    }

    /**
     * Clear the camera fragment from the activity stack
     */
    private void clearCameraStack() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (null != fragmentManager) {
                // Popping to null with POP_BACK_STACK_INCLUSIVE removes every entry; the camera
                // was never on the back stack, so it is removed by a separate transaction.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment fragment = fragmentManager.findFragmentByTag("GpuCameraFragment");
                if (null != fragment) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshNetworkViews() {
        if (null != homeLayout && getNoInternetView() != null && getErrorView() != null) {
            // While the camera shows, the error view is only ever removed.
            if (!(currentFragment instanceof GpuImageCameraFragment)) {
                if (!AppGlobals.isOnline) {
                    if (getErrorView() != null && getErrorView().getParent() == null) {
                        homeLayout.addView(getErrorView());
                    } else if (getErrorView() != null && getErrorView().getParent() != null) {
                        homeLayout.removeView(getErrorView());
                        homeLayout.addView(getErrorView());
                    }
                } else {
                    // Acts only while the error view is still attached: the no-internet view is
                    // added and removed again 3000 ms later.
                    if (getNoInternetView() != null && getNoInternetView().getParent() == null && getErrorView() != null && getErrorView().getParent() != null) {
                        homeLayout.addView(getNoInternetView());
                        homeLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The layout is released in onDestroy
                                if (homeLayout != null) {
                                    homeLayout.removeView(getNoInternetView());
                                }
                            }
                        }, 3000);
                    }
                    // The error view is then taken off the layout.
                    if (getErrorView() != null && getErrorView().getParent() != null) {
                        homeLayout.removeView(getErrorView());
                    }
                }

            } else {
                if (getErrorView() != null && getErrorView().getParent() != null) {
                    homeLayout.removeView(getErrorView());
                }
            }
        }
    }
}
