/*
 * Hosts one conversation and the screens stacked on top of it. onCreate reads the conversation id
 * and launch extras, then shows either a filter list or the chat, optionally with participation
 * requests or the spotlight viewer on top. Most fragment callbacks either swap a new fragment into
 * home_layout with a back-stack entry, start another activity, or call onBackPressed, which asks
 * the top fragment whether it may be popped. Results from started activities are stored in
 * onActivityResult and handled in onPostResume, which otherwise handles a pending share Intent. A
 * local broadcast receiver keyed by the conversation id is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.talronix.pepoandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.ActivityFragment;
import com.talronix.pepoandroid.fragments.AddTagsFragment;
import com.talronix.pepoandroid.fragments.BaseChatFragment;
import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.fragments.ChatDetailFragment;
import com.talronix.pepoandroid.fragments.ChatFragment;
import com.talronix.pepoandroid.fragments.ChatPrivacyFragment;
import com.talronix.pepoandroid.fragments.EditChatLinkFragment;
import com.talronix.pepoandroid.fragments.FeaturedFragment;
import com.talronix.pepoandroid.fragments.FilterFragment;
import com.talronix.pepoandroid.fragments.InviteFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.NotifyUsersFragment;
import com.talronix.pepoandroid.fragments.ParticipationRequestFragment;
import com.talronix.pepoandroid.fragments.PopularQandaFragment;
import com.talronix.pepoandroid.fragments.ShowParticipantFragment;
import com.talronix.pepoandroid.fragments.SpotlightListFragment;
import com.talronix.pepoandroid.fragments.TrendingFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the fragments it hosts in home_layout, so each fragment
 * reaches the activity through its own interface. Many of these callbacks just route through
 * onBackPressed.
 */
public class ChatActivity extends BaseActivity implements LocationFragment.LocationFragmentListener,
        InviteFragment.InviteCallbacks, NotifyUsersFragment.OnNotifyUsersListener,
        ChatPrivacyFragment.PrivacyListener, ShowParticipantFragment.ShowParticipantListener,
        AddTagsFragment.FragmentInteractionListener, ParticipationRequestFragment.ChatNameClickListener,
        BaseChatFragment.ChatFragmentListener, BrowserFragment.OnBrowserFragmentInteractionListener,
        ChatDetailFragment.ChatDetailListener, ChatFragment.ChatFragmentInterface, EditChatLinkFragment.ChatLinkListener,
        FilterFragment.FilterFragmentInterface {

    /**
     * Read from the "conversation_id" extra, defaulting to 0. It names the chat fragment's tag and
     * the alert broadcast action, and it is passed to most fragments and launched activities.
     */
    private long conversationId;
    /**
     * Set by moveToMessage only for ids above 0, and not reset in this class. onResume jumps to
     * it, and reopenChatFragment opens the chat at it.
     */
    private long pendingMessageId;
    /**
     * True between launchCamera and its result. onSendMessage also uses request code 2 but leaves
     * this false, so a cancelled message builder does not trigger the extra onBackPressed in
     * onPostResume.
     */
    private boolean waitingForCameraResult;
    /**
     * With the three fields below, holds the latest onActivityResult call until onPostResume
     * consumes it. Each path there resets all four fields, so a result is handled at most once.
     */
    private boolean hasActivityResult = false;
    /**
     * Set by moveToMessage and cleared at the start of the next onResume, so the jump happens once
     * per request.
     */
    private boolean pendingReturn = false;
    private int requestCode, resultCode;
    private Intent resultData;
    /**
     * Set by showChat, or looked up by tag before share handling, and cleared in onDestroy.
     */
    private ChatFragment chatFragment;
    /**
     * Set in onPlaceSelected and cleared in onDestroy. It receives a picked cover image (request
     * 217) and is reloaded after the invite, participant, request and privacy screens close. It
     * may be null if no detail page was opened.
     */
    private ChatDetailFragment chatDetailFragment;
    private BroadcastReceiver conversationAlertReceiver;
    /**
     * Gets a reference to this activity in onCreate. onDestroy sets that reference back to null.
     */
    private CustomFrameLayout homeLayout;
    private CachedEntityGetter cachedEntityGetter = CachedEntityGetter.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getClass().getName(), "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        // The layout keeps a reference to this activity. onDestroy clears it again with
        // setActivity(null).
        homeLayout.setActivity(this);

        FrameLayout connectivityView = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the connectivity view down by AppGlobals.screenHeight pixels before the base
        // class's initViews and setViewLayoutParams receive the view and the params.
        layoutParams.topMargin = AppGlobals.screenHeight;


        initViews(connectivityView);
        setViewLayoutParams(layoutParams);

        // Runs on every creation, including after a state restore, because conversationId is not
        // saved in the bundle. The block below runs only on a fresh start, since restored
        // fragments are brought back by the FragmentManager itself.
        if (getIntent() != null) conversationId = getIntent().getLongExtra("conversation_id", 0);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                conversationId = getIntent().getLongExtra("conversation_id", 0);
                long messageId = getIntent().getLongExtra("message_id", 0);
                boolean showDeleteMsgPopup = getIntent().getBooleanExtra("show_delete_msg_popup", false);
                // Defaults to 0 when the extra is missing. It is passed with messageId to
                // ChatFragment.newInstance.
                int position = getIntent().getIntExtra("position", 0);

                boolean ftue_approve_co_host_request = getIntent().getBooleanExtra("approve_co_host_request", false);
                boolean ftue_approve_invitee_request = getIntent().getBooleanExtra("approve_invitee_request", false);
                int userId = getIntent().getIntExtra("user_id", 0);
                boolean isCreator = getIntent().getBooleanExtra("is_creator", false);

                String filter = getIntent().getStringExtra("filter");
                // A non-empty filter key opens the matching list through onTextSent without
                // animation, and no chat fragment is created. An unknown key shows nothing.
                if (!TextUtils.isEmpty(filter)) {
                    onTextSent(filter, false);
                } else {
                    // The chat is added without a back-stack entry, so it is the base screen, and
                    // a back press there reaches ChatFragment's own handling.
                    showChatWithArgs(messageId, showDeleteMsgPopup, position, false, isCreator);
                    // Either approval flag or a positive user_id stacks the request screen over
                    // the chat. For example, approve_co_host_request true with user_id 0 shows it.
                    // With all three unset, the spotlight extra is checked instead, and only when
                    // AppGlobals.isOnline is true.
                    if (ftue_approve_co_host_request || ftue_approve_invitee_request || userId > 0) {
                        showParticipationRequests(conversationId, ftue_approve_co_host_request,
                                ftue_approve_invitee_request, userId);
                    } else if (intent.getBooleanExtra("land_on_spotlight", false)
                            && AppGlobals.isOnline) {
                        // Opens the spotlight viewer with root id 0 and AppGlobals.stateLoaded as
                        // the view_type.
                        onMessageSelected(conversationId, 0, null, AppGlobals.stateLoaded, -1);
                    }
                }
            }
        }

        // Any broadcast on this action shows the alert dialog. The dialog's action opens the
        // conversation's settings web view through the base class.
        conversationAlertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialogHelper.showAlertNotificationDialog(ChatActivity.this, conversationId, new Runnable() {
                    @Override
                    public void run() {
                        openSettingsWebView("conversation", conversationId);
                    }
                });
            }
        };
        // The action embeds the id read above. For conversation 42 the receiver listens for
        // "event_local_alert_42".
        LocalBroadcastManager.getInstance(this).registerReceiver(conversationAlertReceiver,
                new IntentFilter("event_local_alert_" + conversationId));
    }

    /**
     * Called from onPostResume when no activity result is pending. If the field is null, for
     * example after recreation, the chat fragment is found by its tag, the conversation id as a
     * string. Nothing happens unless the fragment exists and the Intent has share_intent set to
     * true.
     */
    private void handleShareIntent(Intent intent) {
        if (chatFragment == null) {
            chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(conversationId));
        }
        if (chatFragment != null && intent != null && intent.getBooleanExtra("share_intent", false)) {
            // The extras are checked in this order: message, then image, then video. Each flag
            // counts only when it equals Boolean true, and the first match wins.
            if (intent.getExtras().get("message") != null &&
                    intent.getExtras().get("message").equals(true)) {
                // The id returned by nextTempId becomes the temporary id of the pending message,
                // so this needs the chat fragment created by showChat.
                sendTextMessage(conversationId, intent.getExtras().getString("text"),
                        chatFragment.nextTempId());
            } else if (intent.getExtras().get("image") != null &&
                    intent.getExtras().get("image").equals(true)) {
                // Images take their path from "file_name" and videos from "video_url". Both go to
                // launchCamera with the matching isVideo flag.
                String imagePath = intent.getExtras().getString("file_name");
                launchCamera(imagePath, false);
            } else if (intent.getExtras().get("video") != null &&
                    intent.getExtras().get("video").equals(true)) {
                String videoPath = (String) intent.getExtras().get("video_url");
                launchCamera(videoPath, true);
            }
            // Clearing the Intent makes getIntent() return null, so later onPostResume calls find
            // nothing to share and the share is not repeated.
            setIntent(null);
        }
    }

    /**
     * Needs a non-null chatFragment for nextTempId, which handleShareIntent checks before calling
     * here. The temp id and chat id travel to CameraActivity and come back in the result that
     * onPostResume checks.
     */
    private void launchCamera(String filePath, boolean isVideo) {
        Intent cameraIntent = new Intent(ChatActivity.this, CameraActivity.class);
        waitingForCameraResult = true;
        cameraIntent.putExtra("chat_id", conversationId);
        cameraIntent.putExtra("is_video", isVideo);
        cameraIntent.putExtra("open_edit_media", true);
        cameraIntent.putExtra("source", "chat_page");
        cameraIntent.putExtra("temp_message_id", chatFragment.nextTempId());
        cameraIntent.putExtra("media_path", filePath);
        cameraIntent.putExtra("from_gallery", true);
        // With FLAG_ACTIVITY_NO_HISTORY, CameraActivity is not kept in the task once the user
        // leaves it.
        cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Request code 2 is shared with onSendMessage. In onPostResume, waitingForCameraResult is
        // what tells a camera cancel apart from other cancels.
        startActivityForResult(cameraIntent, 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showChatWithArgs(long messageId, boolean showDeleteMsgPopup, int position, boolean animate, boolean isCreator) {
        // Only reorders the arguments: showChat takes animate second.
        showChat(messageId, animate, showDeleteMsgPopup, position, isCreator);
    }

    private void showChat(long messageId, boolean animate, boolean showDeleteMessageDialog, int position, boolean isCreator) {
        // Builds a new fragment on each call and replaces whatever home_layout holds. The tag is
        // the conversation id, for example "42", which handleShareIntent uses to find it again.
        chatFragment = ChatFragment.newInstance(conversationId, messageId, position);
        chatFragment.setShowDeletedDialog(showDeleteMessageDialog);
        chatFragment.setHostFlag(isCreator);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }
        fragmentTransaction.replace(R.id.home_layout, chatFragment, String.valueOf(conversationId));
        fragmentTransaction.commit();
    }

    /**
     * Routes through onBackPressed so the top fragment's back handling still decides whether
     * anything is popped. Several other close callbacks below do the same.
     */
    @Override
    public void canPause() {
        onBackPressed();
    }

    @Override
    public void onInviteeSelected(int userId) {
        // Opens the user profile activity for the given id. openUserProfile, openProfile and
        // onChatItemSelected lead to the same screen.
        Intent profileIntent = new Intent();
        profileIntent.setClass(this, UserProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        startActivity(profileIntent);
    }

    @Override
    public void isPlaying() {
        onBackPressed();
    }

    @Override
    public void openProfile(int userId) {
        Intent profileIntent = new Intent();
        profileIntent.setClass(this, UserProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        startActivity(profileIntent);
    }

    @Override
    public void openUrl(String url, String name, String image) {
        CommonUtils.openInCustomTab(this, url, name, image);
    }

    @Override
    public void openTagPage(String screen, long id, ArrayList<Tag> selectedTags) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag and back-stack name combine screen and id. For screen "chat" and id 7, both
        // become "Add Tags_chat7".
        Fragment addTagsFragment = AddTagsFragment.newInstance(screen, id, selectedTags);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, addTagsFragment, "Add Tags_" + screen + id);
        fragmentTransaction.addToBackStack("Add Tags_" + screen + id);
        fragmentTransaction.commit();
        // The status bar colour is set after the commit. The delay lives in CommonUtils.
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void openTag(Tag tag, int position) {
        if (tag != null) {
            Intent profileIntent = new Intent(this, TagPageActivity.class);
            profileIntent.putExtra("tag_name", tag.getName());
            profileIntent.putExtra("tag_id", tag.getId());
            profileIntent.putExtra("position", position);
            startActivity(profileIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onSendMessage(long conversationId, Editable text,
                              long tempMessageId, boolean selectedFile, String mentions) {
        // The builder makes an Intent that finishes after sending. Its result comes back under
        // request code 2, and onPostResume acts on it only when source is "chat_page" and chat_id
        // matches this conversation.
        Intent intent = MyApplication.getHelper().getMessageBuilder()
                .setConversationId(conversationId)
                .setSource("chat_page")
                .setText(text)
                .setTempMessageId(tempMessageId)
                .setWithAttachment(selectedFile)
                .setFinishOnSend(true)
                .setMention(mentions)
                .build(this);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onChatSelected(long conversationId) {
        // A successful result under request code 3 makes onPostResume send the pending message
        // named by temp_message_id.
        Intent sportlightIntent = new Intent(this, SpotlightCreationActivity.class);
        sportlightIntent.putExtra("chat_id", conversationId);
        sportlightIntent.putExtra("source", "conversation");
        startActivityForResult(sportlightIntent, 3);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onPlaceSelected(long chatId, String chatName, String userName, String coverImageUrl,
                                long creatorId, int chatType) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The reference is kept so later results and closed child screens can update this detail
        // page. The tag is "Channel Details_" plus the chat id.
        chatDetailFragment = ChatDetailFragment.newInstance(Long.valueOf(chatId), chatName, userName, creatorId, coverImageUrl, chatType);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, chatDetailFragment, "Channel Details_" + chatId);
        fragmentTransaction.addToBackStack("Channel Details_" + chatId);
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void onTextSent(String text, boolean animate) {
        Fragment fragment = null;
        // text must not be null, because a Java switch on a null String throws
        // NullPointerException. onCreate only passes a non-empty filter.
        switch (text) {
            case "featured":
                fragment = FeaturedFragment.newInstance(conversationId);
                break;
            case "by_guest_user":
                fragment = PopularQandaFragment.newInstance(conversationId);
                break;
            case "spotlights":
                fragment = SpotlightListFragment.newInstance(conversationId);
                break;
            case "trending":
                fragment = TrendingFragment.newInstance(conversationId);
                break;
            case "my_posts":
                fragment = ActivityFragment.newInstance(conversationId);
                break;
        }
        // Keys other than the five cases leave fragment null, so nothing is shown and nothing is
        // added to the back stack.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (animate) {
                // The list slides in from the bottom. Popping it slides it back out the bottom,
                // with no animation on the screen beneath.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_bottom);
            }
            fragmentTransaction.replace(R.id.home_layout, fragment, "Filters_" + text);
            fragmentTransaction.addToBackStack("Filters_" + text);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onSelectionCleared() {

    }

    @Override
    public void onPrivacyCloseRequested() {
        onBackPressed();
    }

    @Override
    public void openPencilEdit(long conversationId, String urlPrefix, String permalink, boolean isSuggested) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Opens the link editor. onPermalinkChosen receives the chosen link and closes it with
        // onBackPressed.
        EditChatLinkFragment chatLinkFragment = EditChatLinkFragment.newInstance(conversationId, urlPrefix, permalink, isSuggested);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, chatLinkFragment, "Channel Link_" + conversationId);
        fragmentTransaction.addToBackStack("Channel Link_" + conversationId);
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    /**
     * Public entry that onCreate also calls for launch flags. It passes null as the second
     * newInstance argument.
     */
    public void showParticipationRequests(long conversationId, boolean approveCoHostRequest,
                                          boolean approveInviteeRequest, int userId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ParticipationRequestFragment requestFragment = ParticipationRequestFragment.newInstance(conversationId, null,
                approveCoHostRequest, approveInviteeRequest, userId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, requestFragment, "Approve Members_" + conversationId);
        fragmentTransaction.addToBackStack("Approve members_" + conversationId);
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void openImagePicker() {
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        galleryIntent.putExtra("started_by", "chat_" + conversationId);
        // Request code 217 returns an "image" parcelable, which onPostResume hands to
        // chatDetailFragment.setCoverImage.
        startActivityForResult(galleryIntent, 217);
    }

    @Override
    public void openLocationPicker() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LocationFragment locationFragment = LocationFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, locationFragment, "Get Location");
        fragmentTransaction.addToBackStack("Get Location");
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void onInviteClicked(String name, ArrayList<Long> userIds, int conversationId) {
    }

    @Override
    public void onChatDialogDismissed() {
        onBackPressed();
    }

    @Override
    public void onPermalinkChosen(long cid, String urlPrefix, String permalink, boolean isSuggested) {
        try {
            JSONArray responseDataArray = new JSONArray();
            JSONObject object = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("chat_id", conversationId);
            dataObject.put("url_prefix", urlPrefix);
            dataObject.put("permalink", permalink);
            object.put("data", dataObject);
            object.put("intent-name", "chat_permalink_update_" + conversationId);
            responseDataArray.put(object);

            CommonUtils.broadcastIntents(responseDataArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onBackPressed();
    }

    @Override
    public void onChatLeft(long conversationId) {
        finish();
    }

    @Override
    public void openChatType(long conversationId, String chatType) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The privacy screen is opened in the chat details context with an empty id list and 0.
        // onPrivacyCloseRequested closes it again.
        ChatPrivacyFragment privacyFragment = ChatPrivacyFragment.newInstance(chatType, new ArrayList<Long>(), 0);
        privacyFragment.setChatContext("chat_details_page", conversationId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, privacyFragment, "Channel Type");
        fragmentTransaction.addToBackStack("Channel Type");
        fragmentTransaction.commit();
    }

    @Override
    public void openAddParticipants(long conversationId, String title, String permalink,
                                    String visibility, String createdBy, int participantsCount) {
        // Uses the role "participants" and passes the permalink as the share link.
        showInviteFragment(conversationId, "participants",
                title, createdBy, visibility, participantsCount, permalink);
    }

    @Override
    public void openAddParticipants(long conversationId, String title, String createdBy,
                            int participantsCount, String shareLink, String visibility, String role) {
        // Passes the caller's role through, unlike the other overload and onChatEvent.
        showInviteFragment(conversationId, role,
                title, createdBy, visibility, participantsCount, shareLink);
    }

    @Override
    public void onChatEvent(long conversationId, String title, String createdBy,
                                      int participantsCount, String shareLink, String visibility) {
        showInviteFragment(conversationId, "participants",
                title, createdBy, visibility, participantsCount, shareLink);
    }

    /**
     * The fragment always gets this activity's conversationId. The parameter only names the tag
     * and back stack entry. Arguments reach InviteFragment.newInstance in a different order, with
     * participantsCount before shareLink and visibility last.
     */
    private void showInviteFragment(long conversationId, String role, String title,
                                    String createdBy, String visibility, int participantsCount,
                                    String shareLink) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment inviteFragment = InviteFragment.newInstance(this.conversationId, role, title,
                createdBy, participantsCount, shareLink, visibility);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, inviteFragment, "Invite_" + conversationId);
        fragmentTransaction.addToBackStack("Invite_" + conversationId);
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    public void onLocationPicked(Place place) {
        // Closes the picker first, so the lookup below is expected to return the screen that
        // opened it, once the pop has taken effect. A BaseChatFragment is checked before a
        // ChatDetailFragment. Any other fragment only gets a warning in the log.
        onBackPressed();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.home_layout);
        if (currentFragment instanceof BaseChatFragment) {
            ((BaseChatFragment) currentFragment).onPlaceSelected(place);
            Log.d("ChatActivity", "BaseChatFragment told to update location.");
        } else if (currentFragment instanceof ChatDetailFragment) {
            ((ChatDetailFragment) currentFragment).onPlaceSelected(place);
            Log.d("ChatActivity", "ChatDetailFragment told to update location.");
        } else {
            Log.w("ChatActivity", "No where to send location update!");
        }
    }

    @Override
    public void onUserClicked(long placeId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Opens the location screen for an existing id under the same "Get Location" tag as the
        // picker. editMessageLocation also routes here with a message id.
        Fragment locationFragment = LocationFragment.newInstanceForLocation(placeId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, locationFragment, "Get Location");
        fragmentTransaction.addToBackStack("Get Location");
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void openQuestionAma(long questionId) {
        // Starts the "question" creation flow for this activity's conversation, with no extra
        // Intent data.
        startMessageCreation("question", conversationId, null);
    }

    @Override
    public void openApproveRequests() {
        Intent inboxIntent = new Intent(this, HostInboxActivity.class);
        inboxIntent.putExtra("chat_id", conversationId);
        inboxIntent.putExtra("open_chat", false);
        startActivity(inboxIntent);
    }

    @Override
    public void moveToMessage(long messageId) {
        // Ids of 0 or less keep the previous pendingMessageId, but still flag a return for
        // onResume.
        if (messageId > 0) {
            pendingMessageId = messageId;
        }
        pendingReturn = true;
    }

    @Override
    public void openAma(long cid) {
        startMessageCreation("post", cid, null);
    }

    private void startMessageCreation(String flow, long chatId, Intent intent) {
        Intent messageIntent = new Intent(ChatActivity.this, MessageCreationActivity.class);
        messageIntent.putExtra("create", flow);
        messageIntent.putExtra("conversation_id", chatId);
        // All extras of a forwarded result are copied first. The "source" extra set on the next
        // line then overwrites any copied value, so "chat_page" from a camera result becomes
        // "conversation".
        if (intent != null) messageIntent.putExtras(intent);
        messageIntent.putExtra("source", "conversation");
        startActivity(messageIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A return flagged by moveToMessage scrolls the chat to the edited message. If the detail
     * page is on top, it is popped directly, skipping ChatDetailFragment's own back handling.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.home_layout);
        // The flag is cleared before acting, so a second resume does nothing. The jump needs both
        // a chat fragment and a positive message id.
        if (pendingReturn) {
            pendingReturn = false;
            if (chatFragment != null && pendingMessageId > 0)
                chatFragment.jumpToMessage(pendingMessageId);

            if (currentFragment instanceof ChatDetailFragment) {
                // Calls the base class directly, popping the detail page without going through
                // ChatDetailFragment.onBackPressedHandled.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onNotifyUsers(long messageId, long conversationId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        NotifyUsersFragment notifyUsersFragment = NotifyUsersFragment.newInstance(conversationId, messageId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only enter and exit animations are given, so popping this screen uses none. The
        // back-stack name "NotifyUsers_" has no id, unlike the tag.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation);
        fragmentTransaction.replace(R.id.home_layout, notifyUsersFragment, "NotifyUsers_" + conversationId);
        fragmentTransaction.addToBackStack("NotifyUsers_");
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void onCloseRequested() {
        onBackPressed();
    }

    @Override
    public void closeDetails() {
        onBackPressed();
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void openUserProfile(int userId) {
        onInviteeSelected(userId);
    }

    @Override
    public void openAllParticipants(long conversationId, int participantCount, boolean amParticipant, String chatName, String chatImage, int pinnedAdmin, String admin, String chatVisibility) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ShowParticipantFragment participantFragment = ShowParticipantFragment.newInstance(conversationId, participantCount, amParticipant, chatName, chatImage, pinnedAdmin, admin, chatVisibility);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, participantFragment, "Members_" + conversationId);
        fragmentTransaction.addToBackStack("Members_" + conversationId);
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void onNotifySent(long messageId, long notified, int notifyAll) {
        // Pops the notify screen first, then tells the chat fragment beneath it which message was
        // notified and the notifyAll value. Nothing happens if a different fragment is on top.
        onBackPressed();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.home_layout);
        if (currentFragment instanceof BaseChatFragment) {
            ((BaseChatFragment) currentFragment).showNotifiedUsers(messageId, notifyAll);
        }
    }

    @Override
    public void onFragmentClose() {
        onBackPressed();
    }

    @Override
    public void onVisibilityChanged(String visibility, String newType) {
        onBackPressed();
    }

    @Override
    public void onBrowserBackRequested() {
        onBackPressed();
    }

    @Override
    public void closeChat() {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        // References to fragments and the layout are dropped, and the receiver registered in
        // onCreate is removed before the base class tears down.
        chatFragment = null;
        chatDetailFragment = null;

        //Unregister Broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(conversationAlertReceiver);
        conversationAlertReceiver = null;

        if (homeLayout != null) {
            homeLayout.setActivity(null);
            homeLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass().getName(), "onActivityResult" + requestCode);
        // Each call overwrites any result not yet handled. Only the latest one reaches
        // onPostResume.
        super.onActivityResult(requestCode, resultCode, data);
        // The result is handled later in onPostResume
        hasActivityResult = true;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.resultData = data;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        Log.d(getClass().getName(), "On Post Resume");
        if (hasActivityResult) {
            // Results without data are skipped, except a cancel under request code 2, which can
            // come back with no Intent.
            if (resultData != null || (requestCode == 2 && resultCode == RESULT_CANCELED)) {
                if (requestCode == 2) {
                    if (resultCode == RESULT_OK) {
                        waitingForCameraResult = false;
                        String source = resultData.getStringExtra("source");
                        long cid = resultData.getLongExtra("chat_id", 0);
                        // A result from another source or another chat resets the stored result
                        // and returns early. For example, source "chat_page" with chat_id 42 in
                        // conversation 42 goes on, while chat_id 7 is dropped.
                        if (TextUtils.isEmpty(source) || !"chat_page".equalsIgnoreCase(source) || cid != conversationId) {
                            hasActivityResult = false;
                            requestCode = 0;
                            resultCode = 0;
                            resultData = null;
                            return;
                        }
                        boolean isMessageCreation = resultData.getBooleanExtra("message_creation_flow", false);
                        // Media chosen inside the message creation flow is passed on to
                        // MessageCreationActivity marked as external data. Otherwise, the pending
                        // message with the returned temp id (0 if missing) is sent.
                        if (isMessageCreation) {
                            resultData.putExtra("has_external_data", true);
                            startMessageCreation("post", conversationId, resultData);
                        } else {
                            long tempMessageId = resultData.getLongExtra("temp_message_id", 0);
                            PendingMessageEntityModel.getInstance().sendMessage(tempMessageId);
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        // Backs out only when the cancel follows launchCamera, closing the screen
                        // the share had opened over. A cancel from onSendMessage's builder leaves
                        // the screen alone.
                        if (waitingForCameraResult) {
                            waitingForCameraResult = false;
                            onBackPressed();
                        }
                    }
                } else if (requestCode == 211) {
                    if (resultCode == RESULT_OK) {
                        // A successful result with open_browser true opens its "url" through
                        // openUrl, with no name or image.
                        boolean openBrowser = resultData.getBooleanExtra("open_browser", false);
                        if (openBrowser) {
                            String url = resultData.getStringExtra("url");
                            openUrl(url, null, null);
                        }
                    }
                } else if (requestCode == 3) {
                    if (resultCode == RESULT_OK) {
                        // Spotlight creation from onChatSelected succeeded, so the pending message
                        // under the returned temp id is sent.
                        long tempMessageId = resultData.getLongExtra("temp_message_id", 0);
                        PendingMessageEntityModel.getInstance().sendMessage(tempMessageId);
                    }
                } else if (requestCode == 217) {
                    if (resultCode == RESULT_OK) {
                        Image image = resultData.getParcelableExtra("image");
                        // The picked image becomes the detail page's cover. Nothing happens when
                        // no detail page has been opened or the image is missing.
                        if (image != null) {
                            if (chatDetailFragment != null) {
                                chatDetailFragment.setCoverImage(image);
                            }
                        }
                    }
                }
            }
        } else {
            // Share handling runs only on resumes without a stored result. A resume that carries a
            // result skips it.
            handleShareIntent(getIntent());
        }
        // Resets the stored result on every path that reaches here. The early return above does
        // its own reset.
        hasActivityResult = false;
        requestCode = 0;
        resultCode = 0;
        resultData = null;
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getSupportFragmentManager();
        Fragment frag = mgr.findFragmentById(R.id.home_layout);
        // The chat screen may block the back press through handleBackPressed. If it allows it, the
        // base class pops or finishes, and returnToMainIfNeeded may then start MainActivity.
        if (frag instanceof ChatFragment) {
            boolean pressBack = ((BaseChatFragment) frag).handleBackPressed();
            if (pressBack) {
                super.onBackPressed();
                returnToMainIfNeeded();
            }
        } else if (frag instanceof FilterFragment) {
            // After a filter screen is popped, reopenChatFragment puts the chat back if
            // home_layout no longer holds one, as when onCreate opened the filter directly.
            boolean pressBack = ((BaseChatFragment) frag).handleBackPressed();
            if (pressBack) {
                super.onBackPressed();
                reopenChatFragment();
            }
        } else if (frag instanceof ChatDetailFragment) {
            boolean popStack = ((ChatDetailFragment) frag).onBackPressedHandled();
            if (popStack) {
                super.onBackPressed();
            }
        } else if (frag instanceof InviteFragment) {
            // closeSearchIfOpen returning false keeps the invite screen open. When it returns
            // true, the screen is popped and any detail page beneath it reloads, since invites may
            // have changed it.
            boolean closeFragment = ((InviteFragment) frag).closeSearchIfOpen();
            if (closeFragment) {
                super.onBackPressed();
                if (chatDetailFragment != null) chatDetailFragment.reloadDetails();
            }
        } else if (frag instanceof ParticipationRequestFragment) {
            // Request and member screens are popped without asking the fragment. The detail page
            // is reloaded, and MainActivity may be started.
            super.onBackPressed();
            if (chatDetailFragment != null) chatDetailFragment.reloadDetails();
            returnToMainIfNeeded();
        } else if (frag instanceof ShowParticipantFragment) {
            super.onBackPressed();
            if (chatDetailFragment != null) chatDetailFragment.reloadDetails();
            returnToMainIfNeeded();
        } else if (frag instanceof ChatPrivacyFragment) {
            super.onBackPressed();
            if (chatDetailFragment != null) chatDetailFragment.reloadDetails();
        } else {
            super.onBackPressed();
        }
    }

    private void reopenChatFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.home_layout);
        if (!(currentFragment instanceof ChatFragment)) {
            // Reopens at pendingMessageId, which is 0 if moveToMessage never set it. The position
            // comes from cached message data and falls back to 0 when none is cached. No animation
            // is used, and the host flag is false.
            MessageData messageData = CachedEntityGetter.getInstance().getMessageData(pendingMessageId);
            int position = 0;
            if (messageData != null) position = messageData.getPosition();
            showChatWithArgs(pendingMessageId, false, position, false, false);
        }
    }

    private void returnToMainIfNeeded() {
        // When CommonUtils reports a count of 0, MainActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP.
        int taskActivityCount = CommonUtils.getTaskActivityCount();
        if (taskActivityCount == 0) {
            Intent intent = new Intent(ChatActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void sendTextMessage(long conversationId, String text, long tempMessageId) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        // A pending row is inserted under tempMessageId with PENDING_STATUS and source
        // "chat_page", and then sendMessage is called with that same id.
        PendingMessageEntityModel.getInstance().insertPendingMessage(tempMessageId, conversationId,
                0, PendingMessageEntityModel.PENDING_STATUS, 0,
                spannableString, false, null, null, null, null, null,
                true, "chat_page", null);
        PendingMessageEntityModel.getInstance().sendMessage(tempMessageId);
    }

    @Override
    public void onClose() {
        onBackPressed();
    }

    @Override
    public void onItemSelected(long id) {
        openQuestionAma(id);
    }

    /**
     * Public but not an interface override. It acts only when the chat is the fragment in
     * home_layout.
     */
    public void onScrollCompleteFragment() {
        FragmentManager mgr = getSupportFragmentManager();
        Fragment frag = mgr.findFragmentById(R.id.home_layout);
        if (frag instanceof ChatFragment) {
            ((ChatFragment) frag).scrollToBottomOrLoad();
        }
    }

    @Override
    public void onMessageReference(long conversationId, long rootId) {
        Intent detailIntent = new Intent();
        detailIntent.setClass(this, MessageReactorsActivity.class);
        detailIntent.putExtra("conversation_id", conversationId);
        detailIntent.putExtra("message_id", rootId);
        startActivity(detailIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void editMessage(long messageId) {
        // Does nothing when the message is not cached. The "create" flow is the message's sub-kind
        // name.
        MessageData data = CachedEntityGetter.getInstance().getMessageData(messageId);
        if (data != null) {
            Intent intent = new Intent(this, MessageCreationActivity.class);
            intent.putExtra("create", data.getSubKindName());
            // The cast keeps the extra a long, the type this class reads "conversation_id" as with
            // getLongExtra.
            intent.putExtra("conversation_id", (long) data.getConversationId());
            intent.putExtra("source", "edit_message");
            intent.putExtra("edit_message_id", messageId);
            startActivity(intent);
        }
    }

    @Override
    public void onReplyClicked(long chatId, BaseMessageData baseMessageData, int position, int viewType, boolean readOnly) {
        Intent detailIntent = new Intent();
        detailIntent.setClass(this, MessageDetailActivity.class);
        detailIntent.putExtra("conversation_id", chatId);
        // baseMessageData must not be null, since its message id is read directly.
        detailIntent.putExtra("message_id", baseMessageData.getMessageId());
        detailIntent.putExtra("position", position);
        detailIntent.putExtra("view_type", viewType);
        detailIntent.putExtra("open_chat", false);
        detailIntent.putExtra("load_chat", true);
        detailIntent.putExtra("read_only", readOnly);
        startActivity(detailIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * This path opens the viewer in non-expired mode with the given carousel mode.
     */
    @Override
    public void onMessageSelected(long conversationId, long rootId, MessageData message, int viewType, int carouselMode) {
        Intent detailIntent = new Intent();
        detailIntent.setClass(this, SpotlightViewActivity.class);
        detailIntent.putExtra("conversation_id", conversationId);
        detailIntent.putExtra("message_id", rootId);
        detailIntent.putExtra("view_type", viewType);
        // Opens the viewer with is_expired false and the given carousel mode. onMessageClicked
        // opens the same viewer with is_expired true and no carousel mode.
        detailIntent.putExtra("is_expired", false);
        detailIntent.putExtra("open_chat", false);
        detailIntent.putExtra("load_chat", true);
        detailIntent.putExtra("carousel_mode", carouselMode);
        startActivity(detailIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onMessageClicked(long chatId, long rootId, MessageData message, int position, int viewType) {
        Intent detailIntent = new Intent();
        detailIntent.setClass(this, SpotlightViewActivity.class);
        detailIntent.putExtra("conversation_id", chatId);
        detailIntent.putExtra("message_id", rootId);
        detailIntent.putExtra("view_type", viewType);
        detailIntent.putExtra("is_expired", true);
        detailIntent.putExtra("open_chat", false);
        detailIntent.putExtra("load_chat", true);
        startActivity(detailIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onChatNameClicked() {
        onBackPressed();
    }

    @Override
    public void onChatItemSelected(int userId) {
        openUserProfile(userId);
    }

    @Override
    public void openChatInfo(long chatId, String chatName, String userName, String coverImageUrl, long creatorId, int chatType) {
        // Opens the same detail page as onPlaceSelected, so chatDetailFragment is updated too.
        onPlaceSelected(chatId, chatName, userName, coverImageUrl, creatorId, chatType);
    }

    @Override
    public void openEntity(String type, long id) {
        // Both this and onConversationOpened open the base class's settings web view for the given
        // type and id.
        openSettingsWebView(type, id);
    }

    @Override
    public void onConversationOpened(String type, long id) {
        openSettingsWebView(type, id);
    }

    @Override
    public void openContent(String url, String title, String description) {
        // Reuses openUrl, which passes url, title and description on to
        // CommonUtils.openInCustomTab.
        openUrl(url, title, description);
    }

    @Override
    public void editMessageLocation(long messageId) {
        // Passes the message id to onUserClicked, which opens the location screen with it.
        onUserClicked(messageId);
    }
}
