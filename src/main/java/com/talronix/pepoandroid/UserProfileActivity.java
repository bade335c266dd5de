/*
 * Hosts one user's profile and the screens reached from it in a single fragment container.
 * Fragments are swapped with replace transactions, and currentFragmentTag holds the tag of the
 * visible one, which also names the next back stack entry. onCreate uses the intent flags to
 * choose between the profile, the editor over it, or the editor alone. The follower, following and
 * location screens are pushed by pushFragment, only while not paused. Media results are stored in
 * onActivityResult and applied to the editor in onPostResume; feed-card callbacks are forwarded to
 * the base class's openers.
 */
package com.talronix.pepoandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.fragments.AddTagsFragment;
import com.talronix.pepoandroid.fragments.EditProfileFragment;
import com.talronix.pepoandroid.fragments.FollowersFragment;
import com.talronix.pepoandroid.fragments.FollowingFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.fragments.ProfileFragmentNew;
import com.talronix.pepoandroid.pojos.BasicConversationData;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.util.ArrayList;

/**
 * Shows one user's profile (extra "user_id", tab "landing_tab_pos"). "edit_profile" opens the
 * editor on top of it, or alone when "open_profile" is false; "vp" opens the editor at the
 * Facebook verification.
 */
public class UserProfileActivity extends BaseNavigationActivity implements ProfileFragmentNew.ProfileInteractionListener,
        EditProfileFragment.EditProfileListener, LocationFragment.LocationFragmentListener,
        FeedContentView.FeedMessageInteractionListener, AddTagsFragment.FragmentInteractionListener {

    /**
     * Each tag names a fragment in the container. editProfileTag is also how picked media and
     * picked places find the editor through findFragmentByTag.
     */
    private static final String profileTag = "Profile";
    private static final String editProfileTag = "Edit Profile";
    private static final String locationTag = "Get Location";

    protected int userId;

    /**
     * Results are kept until onPostResume, when fragments can be changed. Request 2 is the profile
     * picture from the media picker, 217 the cover from the gallery.
     */
    private boolean profileResultPending = false;
    private int profileRequestCode;
    private int profileResultCode;
    private Intent profileResultData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing "user_id" gives 0, which is then handed to ProfileFragmentNew.newInstance.
        userId = intent.getIntExtra("user_id", 0);
        int landingTabPos = intent.getIntExtra("landing_tab_pos", 0);
        boolean editProfile = intent.getBooleanExtra("edit_profile", false);
        boolean verifyProfile = intent.getBooleanExtra("vp", false);
        boolean openProfile = intent.getBooleanExtra("open_profile", true);

        // After recreation a restored screen opened over the profile stays. Otherwise the new
        // fragment replaces the restored one, which cannot rebuild its own state, instead of being
        // stacked over it.
        if (openProfile && (savedInstanceState == null || fragmentManager.getBackStackEntryCount() == 0)) {
            ProfileFragmentNew profileFragment = ProfileFragmentNew.newInstance(userId, landingTabPos);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.home_layout, profileFragment, profileTag);
            transaction.commit();
            // Recording the profile as current makes the editor or the next pushed screen
            // back-stack under the name "Profile".
            currentFragmentTag = profileTag;
        }
        // If both flags are set, only the details editor opens. With "open_profile" false the
        // editor becomes the root, with no back stack entry, so onEditFinished finishes the
        // activity.
        if (editProfile) {
            showEditor(true, false, false, false, openProfile);
        } else if (verifyProfile) {
            showEditor(false, true, false, false, openProfile);
        }
    }

    /**
     * The editor's flags go into its arguments, which it reads in onCreate. On top of the profile it
     * is back-stacked; alone it is the root and closing it finishes the activity.
     */
    private void showEditor(boolean editDetails, boolean fbConnect, boolean twitterConnect, boolean instaConnect, boolean onTop) {
        EditProfileFragment fragment = EditProfileFragment.newInstance(0);
        // This relies on newInstance having created an arguments bundle. The four flags are added
        // to that bundle before the commit.
        Bundle args = fragment.getArguments();
        args.putBoolean("editDetails", editDetails);
        args.putBoolean("fb_connect", fbConnect);
        args.putBoolean("twitterConnect", twitterConnect);
        args.putBoolean("instaConnect", instaConnect);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (onTop) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.home_layout, fragment, editProfileTag);
            // The entry is named after the screen being covered, for example "Profile", and
            // popping it brings that screen back.
            transaction.addToBackStack(currentFragmentTag);
        } else {
            transaction.replace(R.id.home_layout, fragment, editProfileTag);
        }
        // The tag is set before the commit is queued, so currentFragmentTag already names the
        // editor when this method returns.
        currentFragmentTag = editProfileTag;
        transaction.commit();
    }

    private void pushFragment(Fragment fragment, String tag) {
        // While paused the push is dropped, not queued, because committing a transaction after the
        // state has been saved throws IllegalStateException.
        if (!isPaused) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.home_layout, fragment, tag);
            transaction.addToBackStack(currentFragmentTag);
            currentFragmentTag = tag;
            transaction.commit();
        }
    }

    @Override
    protected void onCurrentTabReselected() {
        Fragment fragment = getHomeFragment();
        // Reselecting the tab resets the profile's tabs only when the profile is the visible
        // fragment. On any other screen it does nothing.
        if (fragment instanceof ProfileFragmentNew) {
            ((ProfileFragmentNew) fragment).resetTabs();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while paused. The editor can swallow a press: when its
        // onBackPressedHandled returns false, nothing else happens. Otherwise the base class pops
        // the back stack or finishes.
        if (isPaused) return;
        Fragment fragment = getHomeFragment();
        if (fragment instanceof EditProfileFragment && !((EditProfileFragment) fragment).onBackPressedHandled()) {
            return;
        }
        super.onBackPressed();
    }

    //******** ProfileFragmentNew ********//

    @Override
    public void openProfileEditor(boolean focusDetails, boolean focusFacebook, boolean twitterConnect, boolean instaConnect, int userId) {
        if (!isPaused) {
            // From the profile the editor always opens on top, so it is back-stacked and back
            // returns to the profile.
            showEditor(focusDetails, focusFacebook, twitterConnect, instaConnect, true);
        }
    }

    @Override
    public void openTagEditor(String source, long id, ArrayList<Tag> tags) {
        onProfileRequested(source, id, tags);
    }

    @Override
    public void onFragmentClose() {
        onBackPressed();
    }

    @Override
    public void openAddPeople(int tabIndex, int tagIndex) {
        onAddPeopleClicked(tabIndex, tagIndex);
    }

    @Override
    public void openWebPage(String url, String title, String baseUrl) {
        CommonUtils.openInCustomTab(this, url, title, baseUrl);
    }

    @Override
    public void openConversation(long conversationId, String name, String image, long userId, int conversationType, String handle,
                                 String bio, boolean pinned, boolean isAirdrop, boolean showStroke,
                                 BasicConversationData.SpotlightInfo spotlightData, int position) {
        // Only the conversation id is passed on, to onItemHidden. The other arguments are not read
        // here.
        onItemHidden(conversationId);
    }

    @Override
    public void openFollowers(int userId) {
        FollowersFragment fragment = FollowersFragment.newInstance(userId, true);
        fragment.setListener(followersListener);
        // The tag carries the user id, so the followers of user 42 are pushed as "Followers_42".
        pushFragment(fragment, "Followers_" + userId);
    }

    @Override
    public void openFollowing(int userId) {
        FollowingFragment fragment = FollowingFragment.newInstance(userId, true);
        fragment.setListener(followeesListener);
        pushFragment(fragment, "Following_" + userId);
    }

    @Override
    public void closeProfile() {
        onBackPressed();
    }

    @Override
    public void openSettings() {
        startActivity(new Intent(this, ProfileSettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Created with the activity, so every followers screen opened from here reports back to this
     * one listener.
     */
    private final FollowersFragment.FollowersListener followersListener = new FollowersFragment.FollowersListener() {
        @Override
        public void onFollowersBackClicked() {
            onBackPressed();
        }

        @Override
        public void onTagSelected(Tag tag, int page) {
            UserProfileActivity.this.onTagSelected(tag, page);
        }

        @Override
        public void onItemSelected(int position) {
        }

        @Override
        public void onItemHidden(long userId) {
            // Choosing a person opens their profile on the first tab, index 0.
            openUserProfileAtTab((int) userId, 0);
        }
    };

    private final FollowingFragment.FolloweesListener followeesListener = new FollowingFragment.FolloweesListener() {
        @Override
        public void onFollowingBackClicked() {
            onBackPressed();
        }

        @Override
        public void onTagSelected(Tag tag, int page) {
            UserProfileActivity.this.onTagSelected(tag, page);
        }

        @Override
        public void onItemSelected(int position) {
        }

        @Override
        public void onItemHidden(long userId) {
            openUserProfileAtTab((int) userId, 0);
        }
    };

    //******** EditProfileFragment ********//

    @Override
    public void onProfileTypeChanged(int tabPosition, boolean mediaRequested) {
        if (mediaRequested) {
            // Request codes 217 (cover from the gallery) and 2 (profile picture from the media
            // picker) are the only two that onActivityResult keeps.
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("started_by", "edit_profile");
            startActivityForResult(intent, 217);
        } else {
            startActivityForResult(MyApplication.getHelper().mediaPicker().setSource("edit_profile").setOption(false).buildIntent(this), 2);
        }
    }

    @Override
    public void onScrollTo(int x, int y) {
    }

    @Override
    public void onEditFinished(boolean profileEdited) {
        // A back stack entry means the editor sits over the profile, so popping it returns to the
        // profile, which is marked current again. With no entry the editor was the root and the
        // activity finishes.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            currentFragmentTag = profileTag;
        } else {
            finish();
        }
    }

    @Override
    public void onLocationRequested() {
        // The location screen is back-stacked over the editor, so the editor keeps its state while
        // a place is picked.
        pushFragment(LocationFragment.newInstanceForSource("edit_profile", true), locationTag);
    }

    @Override
    public void onLocationPicked(Place place) {
        // The back press removes the location screen first. The editor is then found by its tag;
        // if it is not found, the picked place is dropped.
        onBackPressed();
        Fragment fragment = fragmentManager.findFragmentByTag(editProfileTag);
        if (fragment instanceof EditProfileFragment) {
            ((EditProfileFragment) fragment).setLocation(place);
        }
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the base class. A later media result overwrites one not
        // yet applied.
        if (requestCode == 2 || requestCode == 217) {
            profileResultPending = true;
            profileRequestCode = requestCode;
            profileResultCode = resultCode;
            profileResultData = data;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only an OK result with data is applied, and only if the editor still exists. In every
        // other case the result is discarded, because the flag and the data are cleared below
        // either way.
        if (profileResultPending && profileResultCode == Activity.RESULT_OK && profileResultData != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(editProfileTag);
            if (fragment instanceof EditProfileFragment) {
                if (profileRequestCode == 2) {
                    // the camera's cropper returns media_id; the cropped file's path is in the saved media record
                    com.talronix.pepoandroid.pojos.MediaItem2 media = com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter.getInstance().getLocalMediaInfo(profileResultData.getIntExtra("media_id", 0));
                    String path = media == null ? null : media.getOriginalPath();
                    if (path != null) {
                        ((EditProfileFragment) fragment).setProfileImage(path);
                    }
                } else {
                    // The gallery returns the cover as an Image parcelable under "image"; a null
                    // value changes nothing.
                    Image image = profileResultData.getParcelableExtra("image");
                    if (image != null) {
                        ((EditProfileFragment) fragment).setCoverImage(image);
                    }
                }
            }
        }
        // Clearing the data here releases the Intent and prevents the same result from being
        // applied again on the next resume.
        profileResultPending = false;
        profileResultData = null;
    }

    //******** UserFeedFragment (feed cards) ********//

    @Override
    public void onActionPerformed(int conversationId, long messageId, MessageData messageData, int position, int viewType) {
        // The card's message is opened in the expired spotlight view at index 0. The message data
        // and position are not passed on.
        openExpiredSpotlightView(conversationId, messageId, 0, viewType, false);
    }

    @Override
    public void onProgressUpdated(long conversationDataId, long messageId, int pageIndex) {
        // The page index given by the card is used as the detail mode, at index 0.
        openMessageDetail(conversationDataId, messageId, 0, pageIndex, false);
    }

    @Override
    public void onActionSelected(MessageData messageData) {
        // Opens the message detail in video mode at index 0.
        openMessageDetail(messageData.getConversationId(), messageData.getMessageId(), 0, MessageDetailsFragment.MODE_VIDEO, false);
    }

    @Override
    public void onActionSelectedAt(MessageData messageData, int index) {
        // Opens the spotlight view at the index the card reports.
        openSpotlightView(messageData.getConversationId(), messageData.getMessageId(), index, false);
    }

    @Override
    public void onContentActionSelected(BaseContentData data, MessageData messageData) {
        // Pending-post options belong to the home screen's My Posts tab.
    }

    @Override
    public void onIndexChanged(int index) {
        onInt(index);
    }

    @Override
    public void onRangeChanged(long conversationDataId, long messageId) {
        // Opens the chat at this message, using the conversation and message ids only.
        openChatForMessage(conversationDataId, messageId);
    }

    /**
     * Only a name is sent, so TagPageActivity receives its default tag id 0 and tab position 0.
     */
    public void onTagSelected(String tag) {
        Intent intent = new Intent(this, TagPageActivity.class);
        intent.putExtra("tag_name", tag);
        startActivity(intent);
    }
}
