/*
 * Runs a chat-creation flow inside one container, home_layout, by swapping fragments and passing
 * each fragment's callbacks on to the others. Step one is shown on create. Submitting its details
 * replaces it with step two. The privacy, invitee, location, tags and link screens are added on
 * top and are mostly closed again through onBackPressed, which picks an action based on whichever
 * fragment is in the container. The activity keeps both step fragments so that results from
 * pickers, the gallery and new intents reach the right step, and finishing returns the new
 * conversation id as the activity result.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.AddTagsFragment;
import com.talronix.pepoandroid.fragments.ChatPrivacyFragment;
import com.talronix.pepoandroid.fragments.EditChatLinkFragment;
import com.talronix.pepoandroid.fragments.InviteePickerFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.StartChatS1Fragment;
import com.talronix.pepoandroid.fragments.StartChatS2Fragment;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;


public class ChannelCreationActivity extends BaseActivity implements
        StartChatS1Fragment.ChatCreationListener,
        StartChatS2Fragment.StartChatListener,
        LocationFragment.LocationFragmentListener,
        ChatPrivacyFragment.PrivacyListener,
        InviteePickerFragment.InviteeSelectionListener,
        AddTagsFragment.FragmentInteractionListener,
        EditChatLinkFragment.ChatLinkListener {

    /**
     * The step fragments are kept so callbacks from the overlay screens can write into them.
     * chatStep2Fragment is reused when step one is submitted again and is cleared only when the
     * user backs out of step one.
     */
    private StartChatS1Fragment chatStep1Fragment;
    private StartChatS2Fragment chatStep2Fragment;
    /**
     * Taken once at construction and used by the step-one and invitee transactions and by the
     * picker removal in onBackPressed; the other methods fetch the manager again.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * These four fields hold a result from onActivityResult until onPostResume, which applies it
     * and then resets them.
     */
    private boolean hasPendingResult = false;
    private int pendingRequestCode, pendingResultCode;
    private Intent pendingResultIntent;
    private CustomFrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_creation);
        frameLayout = (CustomFrameLayout) findViewById(R.id.home_layout);

        // The layout is given this activity here, and onDestroy takes it back, so the view holds
        // no reference once the activity is gone.
        frameLayout.setActivity(this);
        showStepOneFragment();
    }

    private void showStepOneFragment() {
        StartChatS1Fragment chatStepFragment;

        chatStepFragment = new StartChatS1Fragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A replace with no back-stack entry, so backing out of step one leaves the activity. The
        // tag is the same string deliverImage matches for gallery results.
        transaction.replace(R.id.home_layout, chatStepFragment, "New Chat Step 1");
        transaction.commit();

        chatStep1Fragment = chatStepFragment;
    }

    @Override
    public void onChatDetailsSubmitted(  String chatTitle,
                                         String chatDescription,
                                         Bitmap cover,
                                         String coverImage,
                                         String defaultCoverName,
                                         String visibility,
                                         int restrictAccess,
                                         JSONArray coHostIds,
                                         JSONArray inviteeIds,
                                         JSONArray excludeInviteeIds,
                                         int restrictInvite,
                                         int publishingUserId) {
        StartChatS2Fragment stepTwoFragment;

        // An existing step two, left over from an earlier submission, is updated in place so its
        // other settings survive. Its cover bitmaps are kept only when coverImage is non-empty and
        // are cleared otherwise.
        if (chatStep2Fragment != null) {
            stepTwoFragment = chatStep2Fragment;
            stepTwoFragment.title = chatTitle;
            stepTwoFragment.description = chatDescription;
            stepTwoFragment.coverId = defaultCoverName;
            if (coverImage != null && !coverImage.equalsIgnoreCase("")) {
                stepTwoFragment.coverBitmap = cover;
                stepTwoFragment.croppedBitmap = cover;
            } else {
                stepTwoFragment.coverBitmap = null;
                stepTwoFragment.croppedBitmap = null;
            }
            stepTwoFragment.coverImageUrl = coverImage;
        } else {
            // For a new step two the factory is chosen in this order: a non-empty default cover
            // name first, then an empty-string cover image for the plain instance. Any other cover
            // image, null included, goes to the bitmap factory.
            if (defaultCoverName != null && !defaultCoverName.equalsIgnoreCase("")) {
                stepTwoFragment = StartChatS2Fragment.newInstanceWithCoverId(chatTitle, chatDescription, defaultCoverName);
            } else if (coverImage != null && coverImage.equalsIgnoreCase("")) {
                stepTwoFragment = StartChatS2Fragment.newInstance(chatTitle, chatDescription);
            } else {
                stepTwoFragment = StartChatS2Fragment.newInstanceWithBitmap(chatTitle, chatDescription, cover, coverImage);
            }
        }

        // These are set on both paths, so step two always carries the latest sharing settings from
        // step one.
        stepTwoFragment.visibility = visibility;
        stepTwoFragment.coHostUserIds = coHostIds;
        stepTwoFragment.inviteeUserIds = inviteeIds;
        stepTwoFragment.excludedInviteeIds = excludeInviteeIds;
        stepTwoFragment.inviteAllMode = restrictInvite;
        stepTwoFragment.addedCount = publishingUserId;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first two animations play on the forward move and the last two when this entry is
        // popped.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.home_layout, stepTwoFragment, "New Chat Step 2");
        // On the back stack, so a back press from step two pops back to step one.
        transaction.addToBackStack(null);
        transaction.commit();

        chatStep2Fragment = stepTwoFragment;
    }

    @Override
    public void onChatTypeSelected(String chatType, ArrayList<Long> coHostIds, int addedCount) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ChatPrivacyFragment chatPrivacyFragment = ChatPrivacyFragment.newInstance(chatType, coHostIds, addedCount);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Added over step two rather than replacing it, so step two keeps its state underneath,
        // and the back-stack entry lets a pop remove this screen.
        transaction.add(R.id.home_layout, chatPrivacyFragment, "Chat Type");
        transaction.addToBackStack(null);
        transaction.commit();

    }


    @Override
    public void onInviteClicked(String visibility, ArrayList<Long> inviteeIds, int resultCode) {
        // A null or empty visibility opens nothing.
        if (!TextUtils.isEmpty(visibility)) {
            Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
            if ( activeFragment instanceof ChatPrivacyFragment) { // opened from the privacy screen: not added to the back stack
                InviteePickerFragment inviteePickerFragment = InviteePickerFragment.newInstance(visibility, inviteeIds, resultCode);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                transaction.add(R.id.home_layout, inviteePickerFragment, "Select People");
                transaction.commit();
            } else {
                // From any other screen the picker gets its own back-stack entry, so one pop
                // removes it.
                InviteePickerFragment inviteePickerFragment = InviteePickerFragment.newInstance(visibility, inviteeIds, resultCode);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                transaction.add(R.id.home_layout, inviteePickerFragment, "Select People");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    @Override
    public void openLocationPicker() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LocationFragment locationFragment = LocationFragment.newInstance();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Added on top of step two; onLocationPicked writes the chosen place into step two and
        // pops this screen.
        transaction.add(R.id.home_layout, locationFragment, "Get Location");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onStartChatReady(long conversationId, String conversationTitle, String conversationArtifact, String conversationLink, int inviteResult) {
        // Only the conversation id is put into the result, under conversation_id, with RESULT_OK
        // before the activity finishes.
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putLong("conversation_id", conversationId);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onStartChatCancelled() {
        // Relies on step one having been created, which onCreate ensures; the keyboard is hidden
        // before the pop.
        chatStep1Fragment.hideKeyboard();
        onBackPressed();
    }

    @Override
    public void openGallery(String intentKey) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("started_by", intentKey);
        // 217 is the request code that onPostResume checks. The key travels as started_by and
        // comes back in the result to choose the step that gets the image.
        startActivityForResult(intent, 217);
    }

    @Override
    public void onPrivacyCloseRequested() {
        onBackPressed();
    }

    @Override
    public void onCloseRequested() {
        onBackPressed();
    }

    @Override
    public void onVisibilityChanged(String intentKey, String action) {
        // Coming from the chat details page, the change is not applied to step one. For any other
        // caller, the chosen action becomes step one's chat type before the screen closes.
        if (intentKey != null && intentKey.equalsIgnoreCase("chat_details_page")) {
            onBackPressed();
        } else {
            chatStep1Fragment.setChatType(action);
            onBackPressed();
        }
    }

    @Override
    public void onSelectionDone(ArrayList selectedIds, HashMap userIdMap, int resultCode, JSONObject extraData, String ownerName) {
        // ownerName must not be null. A "Co-hosts" selection goes to step two, and any other
        // selection updates step one's invitees together with resultCode and extraData. Both paths
        // then close the picker.
        if (ownerName.equalsIgnoreCase("Co-hosts")) {
            chatStep2Fragment.setCoHosts(selectedIds, userIdMap);
        } else {
            chatStep1Fragment.applyFriendSelection(selectedIds, userIdMap, resultCode, extraData);
        }
        onBackPressed();
    }

    @Override
    public void onSelectionCleared() {
        // Clearing only resets step one's invites and leaves the picker open.
        chatStep1Fragment.resetInvites();
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    @Override
    public void onShareRequested(long chatId, String urlPrefix, String permalink, boolean generateNew) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EditChatLinkFragment chatLinkFragment = EditChatLinkFragment.newInstance(chatId, urlPrefix, permalink, generateNew);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // The tag includes the chat id, so chat 42 gets "Chat Link_42".
        transaction.add(R.id.home_layout, chatLinkFragment, "Chat Link_" + chatId);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void deliverImage(Image imageData, String startedBy) {
        // startedBy is compared without regard to case against the two step tags. Any other value,
        // or a step whose fragment reference is null, drops the image without notice.
        if (!TextUtils.isEmpty(startedBy)) {
            if (startedBy.equalsIgnoreCase("New Chat Step 1")) {
                if (chatStep1Fragment != null)
                    chatStep1Fragment.previewImage(imageData);
            } else if (startedBy.equalsIgnoreCase("New Chat Step 2")) {
                if (chatStep2Fragment != null)
                    chatStep2Fragment.applyImage(imageData);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(getClass().getName(), "Calling with intent from onNewIntent");
        handleIntent(intent);
        // After this, getIntent() returns null instead of this intent.
        setIntent(null);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Intents flagged history_load are skipped, and only a non-null image extra is
            // delivered.
            boolean isHistoryData = intent.getBooleanExtra("history_load", false);
            if (!isHistoryData) {
                Image imageData = intent.getParcelableExtra("image");
                if (imageData != null) {
                    String startedBy = intent.getStringExtra("started_by");
                    deliverImage(imageData, startedBy);
                }
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Caching result just to deliver it, once resume
        hasPendingResult = true;
        // Only the latest result is kept; a second result that arrives before resume overwrites
        // the first.
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingResultIntent = intent;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(getClass().getName(), "On Post Resume");

        // Only a successful gallery result with request code 217 delivers an image, and it does so
        // here, after the activity has resumed rather than inside onActivityResult. Any other
        // pending result is dropped.
        if (hasPendingResult && pendingRequestCode == 217 && pendingResultCode == RESULT_OK) {
            Image imageData = pendingResultIntent.getParcelableExtra("image"); // get image info
            if (imageData != null) {
                String startedBy = pendingResultIntent.getStringExtra("started_by");
                deliverImage(imageData, startedBy);
            }
        }
        // Reset in every case, so a cached result is applied at most once.
        hasPendingResult = false;
        pendingRequestCode = 0;
        pendingResultCode = 0;
        pendingResultIntent = null;
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    public void onLocationPicked(Place place) {
        // The place goes to step two only if step two exists; the picker closes either way.
        if (chatStep2Fragment != null) chatStep2Fragment.setPlace(place);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The action depends on the fragment currently shown in home_layout.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (currentFragment instanceof StartChatS1Fragment) {
            ((StartChatS1Fragment) currentFragment).handleBackPress();
            // Leaving step one drops step two, so the next submission builds a fresh one.
            chatStep2Fragment = null;
            super.onBackPressed();
        } else if (currentFragment instanceof StartChatS2Fragment) {
            // Step two can refuse the back press. When it allows it, its cover URL, cropped bitmap
            // and default cover name are copied back so step one shows the same cover before the
            // pop.
            boolean canFinish = ( (StartChatS2Fragment) currentFragment).handleBack();
            if (canFinish) {
                chatStep1Fragment.coverImageUrl = chatStep2Fragment.coverImageUrl;
                chatStep1Fragment.coverBitmap = chatStep2Fragment.croppedBitmap;
                chatStep1Fragment.defaultCoverName = chatStep2Fragment.coverId;
                chatStep1Fragment.loadDefaultCover();
                super.onBackPressed();
            }
        } else if (currentFragment instanceof InviteePickerFragment) {
            // Unless the picker was choosing co-hosts, step one's chat type is set to the picker's
            // visibility.
            if (!((InviteePickerFragment) currentFragment).visibility.equalsIgnoreCase("Co-hosts")) {
                chatStep1Fragment.setChatType(((InviteePickerFragment) currentFragment).visibility);
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Removed explicitly because a picker opened from the privacy screen has no back-stack
            // entry, so a pop alone would leave it in place. The pop that follows then closes the
            // screen beneath it.
            transaction.remove(currentFragment);
            transaction.commit();
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTagsEdit(String entityType, long entityId, ArrayList<Tag> addedTags) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tags screen is added over the current screen with a back-stack entry;
        // onFragmentClose pops it.
        AddTagsFragment tagFragment = AddTagsFragment.newInstance(entityType, entityId, addedTags);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.add(R.id.home_layout, tagFragment, "Add Tags");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onInviteeClicked(int inviteeId) {
        Intent userProfileIntent = new Intent();
        userProfileIntent.setClass(this, UserProfileActivity.class);
        // The id is sent as an int extra under user_id.
        userProfileIntent.putExtra("user_id", inviteeId);
        startActivity(userProfileIntent);
    }

    @Override
    public void onPermalinkChosen(long chatId, String urlPrefix, String permalink, boolean forNewChat) {
        // Relies on step two existing; the chosen permalink is written into it before the link
        // editor closes.
        chatStep2Fragment.setPermalink(permalink);
        onBackPressed();
    }

    @Override
    public void isPlaying() {
        // This callback does nothing except close the top screen.
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The step references and the layout's link to this activity are dropped before the
        // framework teardown.
        chatStep1Fragment = null;
        chatStep2Fragment = null;
        if (frameLayout != null) {
            frameLayout.setActivity(null);
            frameLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFragmentClose() {
        onBackPressed();
    }
}
