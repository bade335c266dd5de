/*
 * Runs a chat's host inbox and lets the host accept a guest post, attach a location to it and
 * reply through a camera flow. HostInboxFragment goes into home_layout first. Opening a
 * conversation stacks AcceptGuestPostFragment over it, and that fragment's location request stacks
 * LocationFragment on top, each with a back-stack entry so back presses unwind in that order.
 * Replies start a camera activity for request code 2. Its result is stored in onActivityResult,
 * and in onPostResume it is rebroadcast under a key built from the source id, only when it belongs
 * to this chat. A back press that leaves the inbox fragment also opens ChatActivity for the same
 * chat, unless the "open_chat" extra was false.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.AcceptGuestPostFragment;
import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.fragments.HostInboxFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import org.json.JSONException;

public class HostInboxActivity extends BaseActivity implements LocationFragment.LocationFragmentListener, HostInboxFragment.HostInboxFragmentInteractionListener,
        AcceptGuestPostFragment.OnAcceptGuestPostFragmentInteractionListener, BrowserFragment.OnBrowserFragmentInteractionListener {

    /**
     * The fragments most recently created by this activity; onDestroy clears both references.
     */
    private HostInboxFragment inboxFragment;
    private AcceptGuestPostFragment guestPostFragment;

    /**
     * From the "chat_id" extra, 0 when absent. It ties camera results to this chat and names the
     * chat reopened on back.
     */
    private long chatId;
    private String chatTitle;

    private CustomFrameLayout homeLayout;

    /**
     * The camera result is held here from onActivityResult until onPostResume; hasResult marks
     * that one arrived.
     */
    private Intent resultData;
    private boolean hasResult = false;
    private int resultRequestCode, resultResultCode;

    /**
     * The landing tab and entity id are only passed through to HostInboxFragment.newInstance.
     */
    private String landingTab;

    private long landingEntityId;

    /**
     * Defaults to true when the "open_chat" extra is missing; read by openChat.
     */
    private boolean openChat = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen is turned off so the status bar is visible before it is coloured.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
        setContentView(R.layout.activity_host_inbox);

        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        homeLayout.setActivity(this);

        FrameLayout connectionLayout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.topMargin = AppGlobals.screenHeight;
        initViews(connectionLayout);
        setViewLayoutParams(params);

        chatId = getIntent().getLongExtra("chat_id", 0L);
        chatTitle = getIntent().getStringExtra("chat_title");
        // With no title passed in, the cached conversation's title is used; if the cache has no
        // entry, chatTitle stays as it was.
        if (TextUtils.isEmpty(chatTitle)) {
            ConversationData conversation = CachedEntityGetter.getInstance().getNullableConversationData((int)chatId);
            if (null != conversation) {
                chatTitle = conversation.getTitle();
            }
        }
        landingTab = getIntent().getStringExtra("landing_tab");
        landingEntityId = getIntent().getLongExtra("landing_entity_id", 0L);
        openChat = getIntent().getBooleanExtra("open_chat", true);
        // Only on a fresh start. After recreation the fragment manager restores its fragments, and
        // running the replace again would throw away the restored inbox.
        if (savedInstanceState == null) {
            showInboxFragment();
        }
    }

    @Override
    public void onDestroy() {
        guestPostFragment = null;
        inboxFragment = null;
        if (null != homeLayout) {
            homeLayout.setActivity(null);
            homeLayout = null;
        }
        super.onDestroy();
    }

    private void showInboxFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        inboxFragment = HostInboxFragment.newInstance(chatId, chatTitle, landingTab, landingEntityId);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The tag is the action_items string, which showGuestPostFragment also uses as its
        // back-stack entry name.
        transaction.replace(R.id.home_layout, inboxFragment, getResources().getString(R.string.action_items));
        transaction.commit();
    }

    private void showGuestPostFragment(long conversationId) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // chatId is this inbox's chat; conversationId is the item that openConversation passed in.
        guestPostFragment = AcceptGuestPostFragment.newInstance(chatId, conversationId);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.home_layout, guestPostFragment, AppGlobals.application.getResources().getString(R.string.add_guest_post));
        // With this entry, a back press pops the guest-post screen and shows the inbox again.
        transaction.addToBackStack(getResources().getString(R.string.action_items));

        transaction.commit();
    }

    @Override
    public void canPause() {
        onBackPressed();
    }

    @Override
    public void canSeekBackward() {
        // Opens the location picker over the guest-post screen. The four animations cover enter
        // and exit, and their reverse when the entry is popped.
        FragmentManager fragmentManager = getSupportFragmentManager();
        LocationFragment locationFragment = LocationFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.home_layout, locationFragment, getResources().getString(R.string.get_location));
        transaction.addToBackStack(getResources().getString(R.string.add_guest_post));
        transaction.commit();
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    public void onLocationPicked(Place place) {
        // With the picker on top, onBackPressed takes the plain super branch, and the support
        // activity pops the stack immediately. The lookup that follows then sees the fragment
        // below, which receives the place if it is the guest-post screen.
        onBackPressed();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (currentFragment instanceof AcceptGuestPostFragment) {
            ((AcceptGuestPostFragment) currentFragment).setLocation(place);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hasResult = true;
        resultRequestCode = requestCode;
        resultResultCode = resultCode;
        resultData = data;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Needs request 2, RESULT_OK, a "source" of "accept_ama_page" (ignoring case) and a
        // matching chat_id. For example, a source_id of 55 is broadcast as
        // "event_camera_result_55"; any other result is dropped.
        if (hasResult && null != resultData && resultRequestCode == 2 && resultResultCode == RESULT_OK) {
            String source = resultData.getStringExtra("source");
            long sourceId = resultData.getLongExtra("source_id", 0);
            long chatId = resultData.getLongExtra("chat_id", 0);

            if (!TextUtils.isEmpty(source)
                    && source.equalsIgnoreCase("accept_ama_page")
                    && chatId == this.chatId) {
                handleCameraResult(sourceId);
            }
        }
        // The stored result is reset in every case, so it is handled at most once.
        hasResult = false;
        resultRequestCode = resultResultCode = 0;
        resultData = null;
    }

    @Override
    public void onReplySubmit(long amaId, Editable message, boolean skip, String source) {
        // The request id is chatId plus System.nanoTime(), a numeric sum rather than a joined
        // string, so it changes on every call. The result comes back through onActivityResult with
        // request code 2.
        startActivityForResult(MyApplication.getHelper().cameraIntentBuilder().setChatId(chatId)
                .setSourceId(amaId).setSource("accept_ama_page").setMessage(message).setReply(true)
                .setSkip(skip).setReplySource(source)
                .setRequestId(chatId + System.nanoTime()).build(this), 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // Back handling depends on the fragment now in home_layout.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (currentFragment instanceof HostInboxFragment) {
            // When the inbox lets go, the activity goes back and then opens ChatActivity for this
            // chat with message 0, status "active", no animation and no delete popup.
            if (((HostInboxFragment) currentFragment).handleBackPress()) {
                super.onBackPressed();
                openChat(chatId, 0, "active", false, false, 0);
            }
        } else if (currentFragment instanceof AcceptGuestPostFragment) {
            // The guest-post fragment returns true to allow the back press; on false it has
            // consumed it.
            if (((AcceptGuestPostFragment) currentFragment).onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void handleCameraResult(long sourceId) {
        try {
            // All of the camera result's extras are forwarded unchanged as the broadcast payload.
            Bundle data = resultData.getExtras();
            CommonUtils.broadcastIntent("event_camera_result_" + sourceId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openChat(long conversationId, long messageId, String status, boolean animate, boolean showDeleteMsgPopup, int indexInList) {
        // This is gated by the "open_chat" extra read in onCreate.
        if (openChat) {
            Intent chatIntent = new Intent();
            chatIntent.setClass(this, ChatActivity.class);
            chatIntent.putExtra("conversation_id", conversationId);
            chatIntent.putExtra("message_id", messageId);
            chatIntent.putExtra("status", status);
            chatIntent.putExtra("show_delete_msg_popup", showDeleteMsgPopup);
            chatIntent.putExtra("position", indexInList);
            startActivity(chatIntent);
            // The slide transition is applied only when animate is true, and the back-press
            // caller passes false.
            if (animate) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void closeInbox() {
        // Goes straight to the base back handling, skipping the fragment checks and the chat
        // reopen in onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void openConversation(long chatId) {
        // The id given here becomes the conversationId of the guest-post screen, while chatId
        // stays this inbox's chat.
        showGuestPostFragment(chatId);
    }

    @Override
    public void openLink(String url, String title, String description) {
        // The link's url, title and description are passed as they are to CommonUtils.sendEmail.
        CommonUtils.sendEmail(this, url, title, description);
    }

    @Override
    public void openProfile(long userId) {
        Intent intent = new Intent();
        intent.setClass(this, UserProfileActivity.class);
        // The user id is narrowed to int for the "user_id" extra.
        intent.putExtra("user_id", (int)userId);
        startActivity(intent);
    }

    @Override
    public void openTag(Tag tag, int posInFeed) {
        // A null tag opens nothing.
        if (null != tag) {
            Intent intent = new Intent(this, TagPageActivity.class);
            intent.putExtra("tag_name", tag.getName());
            intent.putExtra("tag_id", tag.getId());
            intent.putExtra("position", posInFeed);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onBrowserBackRequested() {
        onBackPressed();
    }

    @Override
    public void openHostMenu() {
        try {
            Bundle msgReadBundle = new Bundle();
            // An empty bundle is broadcast on the "move_to_message_" key for this chat before the
            // back press; the catch is there because broadcastEvent declares JSONException.
            CommonUtils.broadcastEvent("move_to_message_" + chatId, msgReadBundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onBackPressed();
    }
}
