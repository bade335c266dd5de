/*
 * Hosts the detail screen for a single message and routes the callbacks of the fragments it shows.
 * onCreate reads the launch extras, shows a MessageDetailsFragment on a fresh start and listens
 * for a local alert broadcast for the conversation; onDestroy removes that listener. Reply,
 * location and notify fragments are swapped into home_layout on the back stack, while edits,
 * replies and reaction lists open other activities. Results from the message creation screen are
 * stored in onActivityResult and acted on in onPostResume. onBackPressed decides whether the
 * details fragment may close and whether the chat is opened after it.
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
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.AddReplyFragment;
import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.fragments.NotifyUsersFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.MessageItem;
import com.talronix.production.R;

import java.util.Locale;

/**
 * Many of the listener callbacks below end in onBackPressed, so that method's fragment checks
 * decide what a close request actually does.
 */
public class MessageDetailActivity extends BaseActivity implements MessageDetailsFragment.OnFragmentInteractionListener,
        LocationFragment.LocationFragmentListener, NotifyUsersFragment.OnNotifyUsersListener, AddReplyFragment.OnAddReplyFragmentInteractionListener,
        BrowserFragment.OnBrowserFragmentInteractionListener, MessageItem.FormattedContentListener {

    private MessageDetailsFragment messageDetailsFragment;
    private long conversationId;
    private CustomFrameLayout homeLayout;
    private AddReplyFragment addReplyFragment;
    /**
     * These three fields hold the last activity result from onActivityResult until onPostResume
     * handles it and clears them.
     */
    private boolean resultReceived = false;
    private int requestCode, resultCode;
    private Intent resultData;
    private BroadcastReceiver alertReceiver;
    /**
     * Comes from the open_chat extra. When false, closing the details fragment with back does not
     * open the chat afterwards.
     */
    private boolean openChat = true;
    /**
     * Comes from the load_chat extra. When true, onReply finishes this screen instead of starting
     * a new chat.
     */
    private boolean loadChat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        homeLayout.setActivity(this);

        FrameLayout connectivityContainer = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Offsets the connectivity container down by AppGlobals.screenHeight before the base class
        // receives these params.
        layoutParams.topMargin = AppGlobals.screenHeight;

        initViews(connectivityContainer);

        setViewLayoutParams(layoutParams);

        // Missing extras fall back to 0 or false, except open_chat, which defaults to true.
        conversationId = getIntent().getLongExtra("conversation_id", 0);
        long messageId = getIntent().getLongExtra("message_id", 0);
        int position = getIntent().getIntExtra("position", 0);
        int viewType = getIntent().getIntExtra("view_type", 0);
        boolean readOnly = getIntent().getBooleanExtra("read_only", false);
        openChat = getIntent().getBooleanExtra("open_chat",true);
        loadChat = getIntent().getBooleanExtra("load_chat", false);
        // The details fragment is shown only on a fresh start. On recreation the restored
        // fragment is reused. The extras above are read and the alert receiver below is
        // registered on every creation.
        if (savedInstanceState == null) {
            // Fullscreen is entered only when the view type equals AppGlobals.stateLoaded; any
            // other view type leaves fullscreen.
            if (viewType == AppGlobals.stateLoaded) CommonUtils.enterFullscreen(this);
            else {
                CommonUtils.exitFullscreen(this);
            }
            showMessageDetailsFragment(conversationId, messageId, position, viewType, readOnly);
        }
        // The receiver captures conversationId. On an alert it shows a dialog whose action opens
        // the settings web view for this conversation.
        alertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialogHelper.showAlertNotificationDialog(MessageDetailActivity.this, conversationId,
                        new Runnable() {
                            @Override
                            public void run() {
                                openSettingsWebView("conversation", conversationId);
                            }
                        });
            }
        };
        // The action name is per conversation, so conversation 42 listens for
        // event_local_alert_42. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("event_local_alert_" + conversationId));

    }

    private void showMessageDetailsFragment(long conversationId, long messageId, int position, int viewType, boolean readOnly) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Read-only mode becomes the fragment's preview mode. The fragment is replaced without
        // addToBackStack, so it is the root of home_layout and its tag carries the message id.
        messageDetailsFragment = MessageDetailsFragment.newInstance(conversationId, messageId, position, viewType);
        messageDetailsFragment.setPreviewMode(readOnly);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_layout, messageDetailsFragment, "Message Details_" + messageId);
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);

    }

    @Override
    public void onClose() {
        onBackPressed();
    }

    @Override
    public void canSeekBackward() {
        onBackPressed();
    }

    @Override
    public void onModeChanged(int videoDetails) {
        onInt(videoDetails);
    }

    @Override
    public void onLinkTracked(String url, String title, String urlText) {
        CommonUtils.openInCustomTab(this, url, title, urlText);
    }

    @Override
    public void onEditSubmit(long conversationId, long messageId, Editable editable, long descriptionId) {
        // Request code 2 marks message creation results. onPostResume sends the pending message
        // when the returned source is message_details_page.
        startActivityForResult(MyApplication.getHelper().newMessageCreationBuilder().setConversationId(conversationId).setSource("message_details_page")
                .setText(editable).setDescriptionId(descriptionId).setForResult(true).setMessageId(messageId).buildIntent(this), 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onLongPair(long conversationId, long messageId) {

        // Opens a second details screen for the same message in video mode, read-only. open_chat
        // is false so backing out of it does not open the chat.
        Intent intent = new Intent();
        intent.setClass(this, MessageDetailActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("view_type", MessageDetailsFragment.MODE_VIDEO);
        intent.putExtra("read_only", true);
        intent.putExtra("open_chat", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public void onSendReply(long conversationId, long messageId, boolean userLoggedIn, Editable editorText, long descriptionId, String extra) {
        // Uses the same request code 2 as onEditSubmit. The add_reply_page source lets
        // onPostResume recognise this result.
        startActivityForResult(MyApplication.getHelper().newMessageCreationBuilder().setConversationId(conversationId)
                .setMessageId(messageId).setSource("add_reply_page")
                .setText(editorText).setDescriptionId(descriptionId)
                .setForResult(true).setExtra(extra).setUserLoggedIn(userLoggedIn).buildIntent(this), 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public void onPairReply(long conversationId, long messageId) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Kept in a field so onDestroy can drop it. Adding to the back stack makes back return to
        // the details fragment.
        addReplyFragment = AddReplyFragment.newInstance(conversationId, messageId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, addReplyFragment, "Add a Reply_" + conversationId);
        fragmentTransaction.addToBackStack("Add a Reply_" + conversationId);
        fragmentTransaction.commit();
        CommonUtils.exitFullscreen(this);
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);

    }

    @Override
    public void onInt(int userId) {
        Intent intent = new Intent();
        intent.setClass(this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    @Override
    public void onAddMention() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // This method and onEditLocation share the tag and back stack name Get Location. They
        // differ only in the factory method and the slide direction.
        LocationFragment locationFragment = LocationFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, locationFragment, "Get Location");
        fragmentTransaction.addToBackStack("Get Location");
        fragmentTransaction.commit();
        CommonUtils.exitFullscreen(this);
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);

    }

    @Override
    public void onEditLocation(long locationId) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        LocationFragment locationFragment = LocationFragment.newInstanceForLocation(locationId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.home_layout, locationFragment, "Get Location");
        fragmentTransaction.addToBackStack("Get Location");
        fragmentTransaction.commit();
        CommonUtils.exitFullscreen(this);
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);

    }

    @Override
    public void onLocationPicked(Place place) {
        // Back pops the picker first, so findFragmentById returns the fragment that was under it.
        // Only a reply or details fragment receives the place; any other fragment gets nothing.
        onBackPressed();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (fragment instanceof AddReplyFragment) {
            AddReplyFragment addReplyFragment = (AddReplyFragment) fragment;
            addReplyFragment.setLocation(place);
        } else if (fragment instanceof MessageDetailsFragment) {
            ((MessageDetailsFragment) fragment).onLocationPicked(place);
        }
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    public void onMessageDeleted() {
        // A deleted message has nothing to show. finish skips onBackPressed, so no chat is opened.
        finish();
    }

    @Override
    public void onBrowserBackRequested() {
        onBackPressed();
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        messageDetailsFragment = null;
        addReplyFragment = null;
        // Unregisters the receiver added in onCreate and detaches this activity from homeLayout so
        // the view no longer refers to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        alertReceiver = null;
        if (homeLayout != null) {
            homeLayout.setActivity(null);
            homeLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only recorded here and is acted on in onPostResume, after the activity and
        // its fragments have resumed.
        resultReceived = true;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.resultData = data;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(getClass().getName(),"On Post Resume");
        // Nothing is done without result data; a null intent is ignored even when the result is
        // OK.
        if (resultReceived && resultData!=null) {
            if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    String extra = resultData.getStringExtra("source");
                    if (TextUtils.isEmpty(extra)) {
                        return;
                    }
                    // The source is compared ignoring case. For example, source add_reply_page
                    // with temp_message_id 17 calls sendMessage(17), and an absent id reads as 0.
                    long tempId = resultData.getLongExtra("temp_message_id", 0);
                    if ("message_details_page".equalsIgnoreCase(extra) || "add_reply_page".equalsIgnoreCase(extra)) {
                        PendingMessageEntityModel.getInstance().sendMessage(tempId);
                    }
                }
            } else if (requestCode == 211 && resultCode == RESULT_OK && resultData.getBooleanExtra("open_browser", false)) {
                onLinkTracked(resultData.getStringExtra("url"), null, null);
            }
        }
        // Clearing the stored result keeps a later resume from handling it a second time.
        resultReceived = false;
        requestCode = 0;
        resultCode = 0;
        resultData = null;
    }


    @Override
    public void onBackPressed() {
        // A details fragment may refuse through shouldCloseOnBack, and the press is then consumed.
        // Its ids and background state are read before super.onBackPressed and passed on to the
        // chat. An AddReplyFragment can veto the same way, and other fragments get the default
        // handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (fragment instanceof MessageDetailsFragment){
            if (((MessageDetailsFragment)fragment).shouldCloseOnBack()){
                long conversationId = ((MessageDetailsFragment)fragment).getConversationId();
                long messageId = ((MessageDetailsFragment)fragment).getMessageId();
                int position = ((MessageDetailsFragment)fragment).getBackgroundState();
                super.onBackPressed();
                // Opens the chat as active, without animation or the delete popup, at the
                // background state read above.
                openChatIfEnabled(conversationId, messageId, "active",false, false, position);
            }
        } else if (fragment instanceof AddReplyFragment){
            if (((AddReplyFragment)fragment).onBackPressed()){
                super.onBackPressed();
            }
        } else super.onBackPressed();
    }

    private void openChatIfEnabled(long conversationId, long messageId, String status, boolean animate, boolean shouldShow, int position) {
        if (!openChat) return;
        openChat(conversationId, messageId, status, animate, shouldShow, position);
    }

    private void openChat(long conversationId, long messageId, String status, boolean applyAnimation, boolean shouldShow, int position) {
        // Builds the ChatActivity intent. Animation runs only when applyAnimation is true, and
        // both callers in this class pass false.
        Intent intent = new Intent();
        intent.setClass(this, ChatActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("status", status);
        intent.putExtra("show_delete_msg_popup", shouldShow);
        intent.putExtra("position", position);
        startActivity(intent);
        if (applyAnimation) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onPairEdit(long conversationId, long messageId) {

        Intent intent = new Intent();
        // Opens MessageReactorsActivity without a current_reaction extra, so that screen reads
        // null for it.
        intent.setClass(this, MessageReactorsActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public void onNotify(long messageId, long conversationId) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        NotifyUsersFragment notifyUsersFragment = NotifyUsersFragment.newInstance(conversationId, messageId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Slides in from the bottom with no exit animation and no pop animations. The back stack
        // name leaves out the conversation id that the tag includes.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation);
        fragmentTransaction.replace(R.id.home_layout, notifyUsersFragment, "NotifyUsers_" + conversationId);
        fragmentTransaction.addToBackStack("NotifyUsers_");
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);

    }

    @Override
    public void onNotifySent(long conversationId, long descriptionId, int sentCount) {
        // Pops the notify fragment, then shows a toast. For example, sentCount 3 is formatted into
        // friend_notified with US locale rules.
        onBackPressed();
        CommonUtils.showSuccessToast(String.format(Locale.US, ResourceHelper.getStringValue(R.string.friend_notified), sentCount), 0);
    }

    @Override
    public void onCloseRequested() {
        onBackPressed();
    }

    @Override
    public void onReply(long conversationId) {
        // When opened from a chat, returning just closes this screen
        if (loadChat) {
            finish();
        } else {
            openChat(conversationId, 0, "active", false, false, 0);
        }
    }

    @Override
    public void onEdit(long messageId) {
        // Only cached message data is used, so nothing happens when the id has none. A positive id
        // opens the creation screen in edit mode, and zero or negative falls back to source feed.
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        if (messageData != null){
            Intent intent = new Intent(this, MessageCreationActivity.class);
            intent.putExtra("create", messageData.getSubKindName());
            if (messageId > 0){
                intent.putExtra("source", "edit_message");
                intent.putExtra("edit_message_id", messageId);
            } else {
                intent.putExtra("source", "feed");
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onRefresh() {
        // Restarts the screen with the same extras except view_type, which is set to
        // AppGlobals.stateIdle. The current intent is changed in place and reused.
        Intent intent = getIntent();
        intent.putExtra("view_type", AppGlobals.stateIdle);
        finish();
        startActivity(intent);
    }
}
