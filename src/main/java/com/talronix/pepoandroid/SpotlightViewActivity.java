/*
 * Hosts the spotlight viewer in the home_layout container and routes the callbacks of the
 * fragments it shows there to other screens. On first creation the intent extras choose between
 * the expired-message view and the live spotlight view. The reply composer, location picker and
 * notify-users fragments are pushed over the viewer on the back stack, and picking a location pops
 * the picker and hands the place to the fragment underneath. Most close callbacks go through
 * onBackPressed, where a spotlight fragment can refuse to leave; if it agrees, the chat can be
 * opened next. Results from started activities are stored in onActivityResult and acted on in
 * onPostResume.
 */
package com.talronix.pepoandroid;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.AddReplyFragment;
import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.fragments.NotifyUsersFragment;
import com.talronix.pepoandroid.fragments.SpotlightMessageViewFragment;
import com.talronix.pepoandroid.fragments.SpotlightViewFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.chat.MessageItem;
import com.talronix.production.R;

import java.util.Locale;

public class SpotlightViewActivity extends BaseActivity implements SpotlightMessageViewFragment.FragmentInteractionListener,
        LocationFragment.LocationFragmentListener, NotifyUsersFragment.OnNotifyUsersListener,
        SpotlightViewFragment.FragmentInteractionListener, AddReplyFragment.OnAddReplyFragmentInteractionListener, BrowserFragment.OnBrowserFragmentInteractionListener, MessageItem.FormattedContentListener {

    /**
     * Set only when this activity builds the fragment, and nulled in onDestroy; onBackPressed and
     * onLocationPicked ask the fragment manager for the current fragment instead of reading these
     * fields.
     */
    private SpotlightMessageViewFragment spotlightMessageFragment;
    private SpotlightViewFragment spotlightViewFragment;
    private AddReplyFragment addReplyFragment;
    /**
     * When false, leaving the spotlight only pops it and no ChatActivity is opened. The default of
     * true matches the default used when reading the open_chat extra.
     */
    private boolean openChatEnabled = true;
    /**
     * When true, onReply finishes this activity and returns to the caller instead of opening the
     * chat.
     */
    private boolean loadChatEnabled = false;
    /**
     * Registered on every onCreate for the conversation's alert action and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver conversationReceiver;
    private CustomFrameLayout homeLayout;

    /**
     * These four fields carry one activity result from onActivityResult to onPostResume, which
     * acts on it and then resets them.
     */
    private boolean hasResult = false;
    private int resultRequestCode;
    private int resultCode;
    private Intent resultIntent;
    /**
     * Read from the conversation_id extra, defaulting to 0. It forms the broadcast action and is
     * passed to the alert dialog and the settings web view.
     */
    private long conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotlight_view);
        homeLayout = (CustomFrameLayout)findViewById(R.id.home_layout);
        // The layout is given this activity here and has that reference cleared in onDestroy.
        homeLayout.setActivity(this);
        FrameLayout view = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The connectivity view is offset down by AppGlobals.screenHeight before initViews and
        // setViewLayoutParams hand it to the base class.
        params.topMargin = AppGlobals.screenHeight;
        initViews(view);
        setViewLayoutParams(params);

        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
        conversationId = getIntent().getLongExtra("conversation_id", 0);
        long messageId = getIntent().getLongExtra("message_id", 0);
        // The view_type extra, defaulting to AppGlobals.stateIdle, is passed on as the playback
        // delay for the live view and as the last argument of the expired view's factory.
        int delay = getIntent().getIntExtra("view_type", AppGlobals.stateIdle);
        boolean expired = getIntent().getBooleanExtra("is_expired", false);
        openChatEnabled = getIntent().getBooleanExtra("open_chat", true);
        loadChatEnabled = getIntent().getBooleanExtra("load_chat", false);
        // The fragment is shown only on first creation. After recreation the fragment manager
        // restores the shown fragment, so adding it again would stack a second copy. The extras
        // above are read and the receiver below is registered on every creation.
        if (savedInstanceState == null) {
            CommonUtils.enterFullscreen(this);

            // An absent carousel_mode yields -1. The expired view is chosen only when there is no
            // mode and is_expired is true; with mode 3 and is_expired true the live view is still
            // used.
            int mode = getIntent().getIntExtra("carousel_mode", -1);
            if(mode == -1 && expired) {
                showExpiredSpotlight(conversationId, messageId, delay);
            } else {
                showSpotlight(conversationId, messageId, delay, mode);
            }
        }

        // Any broadcast on this conversation's action shows the alert dialog, whose action opens
        // the conversation's settings web view.
        conversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                DialogHelper.showAlertNotificationDialog(SpotlightViewActivity.this, conversationId, new Runnable() {
                    @Override
                    public void run() {
                        openSettingsWebView("conversation", conversationId);
                    }
                });
            }
        };

        // The action is the prefix plus the id, for example event_local_alert_42 for conversation
        // 42, or event_local_alert_0 when the extra is missing.
        LocalBroadcastManager.getInstance(this).registerReceiver(conversationReceiver, new IntentFilter("event_local_alert_" + conversationId));
    }

    /**
     * The expired view is put in place without a back stack entry, so when it agrees to leave,
     * super.onBackPressed has nothing to pop and finishes the activity.
     */
    private void showExpiredSpotlight(long conversationId, long messageId, int delay) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        spotlightMessageFragment = SpotlightMessageViewFragment.newInstance(conversationId, messageId, 0, delay);
        spotlightMessageFragment.setFragmentVisible(true);
        spotlightMessageFragment.setActiveSpotlight(true);
        spotlightMessageFragment.setSpotlightSource("expiredSpotlightSource");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_layout, spotlightMessageFragment, "SpotLight Expired View_"+messageId);
        fragmentTransaction.commit();
    }

    /**
     * A message id above 0 opens the viewer at that message; 0 or less uses the conversation-only
     * factory. A mode of 0 or -1 leaves the feed filter unset.
     */
    private void showSpotlight(long conversationId, long messageId, int delay, int mode) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if(messageId>0) {
            spotlightViewFragment = SpotlightViewFragment.newInstance(conversationId, messageId);
        } else {
            spotlightViewFragment = SpotlightViewFragment.newInstance(conversationId);
        }
        spotlightViewFragment.setPlaybackDelay(delay);
        if(mode > 0)
            spotlightViewFragment.setFeedFilter(mode);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_layout, spotlightViewFragment, "SpotLight View_"+messageId);
        fragmentTransaction.commit();
    }

    @Override
    public void onViewerCloseRequested() {
        // Closing through onBackPressed keeps the fragment's leave check and the optional chat
        // opening. The two callbacks below do the same.
        onBackPressed();
    }

    public void onCancelRequested() {
        onBackPressed();
    }

    @Override
    public void canSeekBackward() {
        onBackPressed();
    }

    @Override
    public void onModeChanged(int mode) {
        // Forwarded to onInt, so the value arrives at UserProfileActivity as the user_id extra.
        onInt(mode);
    }

    @Override
    public void onLinkTracked(String url, String title, String urlText) {
        CommonUtils.openInCustomTab(this, url, title, urlText);
    }

    @Override
    public void onCameraRequested(long conversationId, long messageId, Editable editable, long pairId) {
        // Request code 2 routes the result through onPostResume, which sends the pending message
        // named by temp_message_id.
        startActivityForResult(MyApplication.getHelper().replyIntent().conversationId(conversationId).messageId(messageId).source("spotlightmessage_details_page").text(editable).pairId(pairId).fromSpotlight(true).build(this), 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onLongPair(long conversationId, long messageId) {
        // Opens the message in read-only video mode with open_chat false.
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
    public void onSendReply(long conversationId, long messageId, boolean isPopupOpen, Editable editable, long pairId, String spotlightSource) {
        // Uses the same request code 2 as the camera path, so both replies share one result
        // handler.
        startActivityForResult(MyApplication.getHelper().replyIntent().conversationId(conversationId).messageId(messageId).source("add_reply_page").text(editable).pairId(pairId).fromSpotlight(true).spotlightSource(spotlightSource).popupOpen(isPopupOpen).build(this), 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onReplyComposerRequested(long conversationId, long messageId) {
        // Replaces the viewer with the composer and records the step on the back stack, so a back
        // press pops back to the viewer. Fullscreen is left so the composer shows the system bars.
        FragmentManager fragmentManager = getSupportFragmentManager();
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
    public void onReactionSelected(int viewResId) {
        onInt(viewResId);
    }

    @Override
    public void onChatMessageSelected(long chatId, long messageId) {
        onLongPair(chatId, messageId);
    }

    @Override
    public void onLinkOpen(String url, String title, String description) {
        // Only the URL is passed on; the title and description are dropped.
        CommonUtils.openInCustomTab(this, url, null, null);
    }

    @Override
    public void onReplyTapped(long messageId) {
        onReply(messageId);
    }

    @Override
    public void onReplySubmitted(long chatId, long messageId) {
        onPairEdit(chatId, messageId);
    }

    @Override
    public void onNotifyUsers(long messageId, long chatId) {
        onNotify(messageId, chatId);
    }

    @Override
    public void onInt(int userId) {
        Intent intent = new Intent();
        intent.setClass(this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    @Override
    public void onDismissRequested() {
        // Finishes directly, bypassing the leave check in onBackPressed, so no chat is opened.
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
        spotlightViewFragment = null;
        spotlightMessageFragment = null;
        addReplyFragment = null;
        // Matches the registration made in each onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(conversationReceiver);
        conversationReceiver = null;
        if(homeLayout!=null) {
            homeLayout.setActivity(null);
            homeLayout = null;
        }
        super.onDestroy();
    }

    /**
     * The result is only stored here. Handling waits until onPostResume, after the activity and
     * its fragments have resumed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        hasResult = true;
        resultRequestCode = requestCode;
        this.resultCode = resultCode;
        resultIntent = data;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        Log.d(getClass().getName(), "On Post Resume");

        // A result with null data is ignored, but the fields are still reset below.
        if (hasResult && resultIntent != null) {
            if (resultRequestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {
                    // A reply result with no source extra sends nothing.
                    if (TextUtils.isEmpty(resultIntent.getStringExtra("source")))
                        return;

                    long tempId = resultIntent.getLongExtra("temp_message_id", 0);
                    PendingMessageEntityModel.getInstance().sendMessage(tempId);
                }
            } else if (resultRequestCode == 211) {
                // For request 211 the URL is opened only when the result is OK and open_browser is
                // true.
                if (resultCode == Activity.RESULT_OK && resultIntent.getBooleanExtra("open_browser", false)) {
                    onLinkTracked(resultIntent.getStringExtra("url"), null, null);
                }
            }
        }

        // Resetting means each result is handled at most once.
        hasResult = false;
        resultRequestCode = 0;
        resultCode = 0;
        resultIntent = null;
    }

    @Override
    public void onAddMention() {
        // Pushes the location picker onto the back stack under the name Get Location, so
        // onLocationPicked and onPickerClosed can pop it.
        FragmentManager fragmentManager = getSupportFragmentManager();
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
    public void onLocationPicked(Place place) {
        // The pop runs first: the picker falls through to super.onBackPressed, which pops the back
        // stack at once, so the lookup below finds the fragment underneath. Any other fragment
        // type gets no place.
        onBackPressed();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (fragment instanceof AddReplyFragment) {
            ((AddReplyFragment) fragment).setLocation(place);
        } else if (fragment instanceof SpotlightMessageViewFragment) {
            ((SpotlightMessageViewFragment) fragment).submitPlace(place);
        } else if (fragment instanceof SpotlightViewFragment) {
            ((SpotlightViewFragment) fragment).onItemUpdated(place);
        }
    }

    @Override
    public void onEditLocationRequested(long locationId) {
        // Same as onAddMention, but it opens the picker for an existing location and uses vertical
        // slide animations.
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
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Each spotlight fragment can refuse to leave; then the press is consumed and nothing
        // changes.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);

        if (fragment instanceof SpotlightMessageViewFragment) {
            if (((SpotlightMessageViewFragment) fragment).handleBackPress()) {
                ((SpotlightMessageViewFragment) fragment).cancelCountdown();
                // The ids and position are read before super.onBackPressed, while the fragment is
                // still the current one.
                long conversationId = ((SpotlightMessageViewFragment) fragment).getChatId();
                long spotlightId = ((SpotlightMessageViewFragment) fragment).getMessageId();
                int position = ((SpotlightMessageViewFragment) fragment).getViewCount();
                super.onBackPressed();
                CommonUtils.exitFullscreen(this);
                openChatIfEnabled(conversationId, spotlightId, "active", false, false, position);
            }
        } else if (fragment instanceof SpotlightViewFragment) {
            if (((SpotlightViewFragment) fragment).isReadyToLeave()) {
                CommonUtils.exitFullscreen(this);
                long conversationId = ((SpotlightViewFragment) fragment).getConversationId();
                long spotlightId = ((SpotlightViewFragment) fragment).getSpotlightMessageId();
                int position = ((SpotlightViewFragment) fragment).getMessageIndex();
                super.onBackPressed();
                openChatIfEnabled(conversationId, spotlightId, "active", false, false, position);
            }
        } else if (fragment instanceof AddReplyFragment) {
            // The composer's own handler returning true lets the press pop it.
            if (((AddReplyFragment) fragment).onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void openChatIfEnabled(long conversationId, long messageId, String tabName, boolean triggerAnimation, boolean showHint, int position) {
        if (openChatEnabled) {
            openChat(conversationId, messageId, tabName, triggerAnimation, showHint, position);
        }
    }

    /**
     * ChatActivity gets the tab name in the status extra and the hint flag in
     * show_delete_msg_popup. Every call in this class passes false for triggerAnimation and
     * showHint.
     */
    private void openChat(long conversationId, long messageId, String tabName, boolean triggerAnimation, boolean showHint, int position) {
        Intent intent = new Intent();
        intent.setClass(this, ChatActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("status", tabName);
        intent.putExtra("show_delete_msg_popup", showHint);
        intent.putExtra("position", position);
        startActivity(intent);
        if (triggerAnimation) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onPairEdit(long conversationId, long messageId) {
        Intent intent = new Intent();
        intent.setClass(this, MessageReactorsActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onNotify(long messageId, long conversationId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The back stack name has no conversation id, while the tag does. Unlike the other pushed
        // fragments, fullscreen is not left here.
        NotifyUsersFragment notifyUsersFragment = NotifyUsersFragment.newInstance(conversationId, messageId);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation);
        fragmentTransaction.replace(R.id.home_layout, notifyUsersFragment, "NotifyUsers_" + conversationId);
        fragmentTransaction.addToBackStack("NotifyUsers_");
        fragmentTransaction.commit();
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    @Override
    public void onNotifySent(long conversationId, long messageId, int total) {
        // Pops the notify fragment, then shows a toast: with total 3, the number 3 is put into the
        // friend_notified format, using US locale digits.
        onBackPressed();
        CommonUtils.showSuccessToast(String.format(Locale.US, ResourceHelper.getStringValue(R.string.friend_notified), total), 0);
    }

    @Override
    public void onCloseRequested() {
        onBackPressed();
    }

    @Override
    public void onReply(long pairId) {
        if(loadChatEnabled){
            finish();
        }else {
            // The pair id is used as the conversation id, with message id 0 and position 0.
            openChat(pairId, 0, "active", false, false, 0);
        }
    }
}
