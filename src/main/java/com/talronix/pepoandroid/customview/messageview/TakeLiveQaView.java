/*
 * Builds the chat-screen overlay a host uses to start a timed live Q&A session, and also runs the
 * host-inbox pending badge and the jump-to-bottom button with its unread count. A tap on the live
 * Q&A button reads the cached host-live expiry. If a session is running, it opens an inline
 * stop/cancel sheet; otherwise it shows a one-time info popup or the timer dialog. Applying the
 * timer posts a go-online request, and a successful reply shows a share popup and restarts the
 * on-button countdown. The chat id must be set before any cached lookup. release() cancels the
 * countdown and unregisters the broadcast receiver that refreshes the inbox badge.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CircularTextView;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.SharePopupDialog;
import com.talronix.pepoandroid.helpers.TimerDialog;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TimerAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.ChatShareInfo;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.PendingCounts;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.ShareData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.fragments.BaseChatFragment;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class TakeLiveQaView extends FrameLayout implements View.OnClickListener, AmaPopupView.AmaPopupListener,
        StopCancelBottomSheet.StopCancelListener, TimerDialog.TimerListener, SharePopupDialog.ShareClickListener, PepoBroadcastReceiver.Callback{
    /**
     * Shown by showUnreadCount(); while it is zero, updateJumpToBottom() falls through to the
     * pending-messages check instead.
     */
    private int unreadMessageCount = 0;
    private long chatId;
    private boolean liveQaInlineShown = false;
    private boolean lastPageVisible = false;
    private boolean pendingMessagesPresent = false;
    /**
     * Replaced by the per-chat action "chat_inbox_counts_<chatId>" when the intent filter is
     * built, and matched against each received broadcast.
     */
    private String chatInboxAction = PepoBroadcastReceiver.defaultId;
    /**
     * Set by onShareClick() and cleared by shareLiveSession(), which checks them in a fixed order:
     * whatsapp, facebook, twitter, then the generic share.
     */
    private boolean shareRequested, whatsappRequested, facebookRequested, twitterRequested;

    private PepoBroadcastReceiver broadcastReceiver;

    private FrameLayout mainView;
    private TimerDialog timerDialog;

    private TextView qaText;
    private ImageView qaIcon;
    private View qaView;
    private RelativeLayout hostInboxCounter;
    private RelativeLayout jumpToBottomView;
    private CircularTextView pendingRequestsCount;
    private CircularTextView unreadCount;
    private ImageView errorIcon;
    private SharePopupDialog liveSessionPopup;

    private View liveQaInlineView;
    private AmaPopupView goLiveView;
    /**
     * Held weakly so this view does not keep its owner alive; every callback null-checks the
     * result of getmListener().
     */
    private WeakReference<TakeLiveQaListener> listener;
    /**
     * Only one countdown may write qaText, so each refresh cancels the previous timer before
     * starting another.
     */
    private CountDownTimer countDownTimer;

    public TakeLiveQaView(Context context) {
        super(context);
        // The inflated tree is not attached to this FrameLayout; callers reach mainView through
        // getMainView() and place it themselves.
        View rootView = LayoutInflater.from(context).inflate(R.layout.take_live_qa_view, this, false);

        mainView = rootView.findViewById(R.id.take_live_qa_main_view);
        qaView = mainView.findViewById(R.id.take_live_qa_view);
        qaView.setOnClickListener(this);
        qaText = qaView.findViewById(R.id.take_live_qa_text);
        qaIcon = qaView.findViewById(R.id.pause_ama);

        // The timer dialog is created once and reused, so its selection and remaining seconds
        // carry over between openings.
        timerDialog = new TimerDialog(ResourceHelper.getStringValue(R.string.take_live_qa),"", context);
        timerDialog.setListener(this);
        timerDialog.setMode("live_qa");

        hostInboxCounter = rootView.findViewById(R.id.host_inbox_counter);
        pendingRequestsCount = rootView.findViewById(R.id.pending_requests_count);
        hostInboxCounter.setOnClickListener(this);

        jumpToBottomView = rootView.findViewById(R.id.jump_to_bottom_view);
        unreadCount = rootView.findViewById(R.id.unread_count);
        errorIcon = rootView.findViewById(R.id.error_iv);
        jumpToBottomView.setOnClickListener(this);

        // Registers this view as the receiver's callback; releaseBroadcastReceiver() undoes it.
        broadcastReceiver = new PepoBroadcastReceiver(this, getContext());
    }


    public void setUnreadMessageCount(int count) {
        unreadMessageCount = count;
    }

    public void setLastPageVisible(boolean lastPageVisible) {
        this.lastPageVisible = lastPageVisible;
    }

    public void setmListener(TakeLiveQaListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public TakeLiveQaListener getmListener() {
        return listener != null ? listener.get() : null;
    }

    public void setmChatId(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_live_qa_view:
                onTakeLiveQaClicked();
                break;
            case R.id.jump_to_bottom_view:
                TakeLiveQaListener toBottomListener = getmListener();
                if(toBottomListener != null)
                    toBottomListener.onJumpToBottomClicked();
                break;
            case R.id.host_inbox_counter:
                TakeLiveQaListener hostInboxListener = getmListener();
                if(hostInboxListener != null)
                    hostInboxListener.onHostInboxClicked();
                break;
        }
    }

    public interface TakeLiveQaListener {
        void onLoadingStateChanged(boolean loading);
        void onShareRequested(ShareData data);
        void onHostInboxClicked();
        void onJumpToBottomClicked();
    }

    public void onTakeLiveQaClicked() {

        long expiry = CachedEntityGetter.getInstance().getConversationExtendedDetail(chatId).getHostLiveExpiry();

        // A positive value means a previously started session has not yet expired.
        long timeLeft = DateUtils.millisUntil(expiry);

        if(timeLeft > 0)
            showLiveQaInline();
        else {
            // The info popup is shown only the first time
            if(!AppGlobals.preferences.getBoolean("take_live_info_popup", false)) {
                // The flag is committed before the popup shows, so later taps skip the popup even
                // if it was closed without going live.
                AppGlobals.preferencesEditor.putBoolean("take_live_info_popup", true).commit();
                showGoLiveView();
            } else {
                // Refreshes the dialog's member and notify-time text before it appears.
                onSecondsChanged(timerDialog.getRemainingSeconds());
                timerDialog.show();
            }
        }
    }

    /**
     * Each call builds a new stop/cancel sheet and stacks its view on mainView; onDismiss()
     * removes it and clears liveQaInlineShown.
     */
    private void showLiveQaInline() {
        StopCancelBottomSheet cancelView = new StopCancelBottomSheet(getContext());
        cancelView.setmListener(this);
        cancelView.setmChatId(chatId);
        liveQaInlineView = cancelView.getMainView();
        liveQaInlineShown = true;
        mainView.addView(liveQaInlineView);
    }

    /**
     * Redraws the live Q&A button from cached data. When visible, nothing changes unless the
     * conversation is a broadcast. Hosts with host-live edit permission get either a running
     * countdown or the plain "take live" label, plus the inbox counter; others have the button and
     * counter hidden. When not visible, both are always hidden.
     */
    public void refreshLiveQaState(boolean visible){
        // The nullable lookup takes an int, so the id is narrowed here while the other lookups use
        // the long.
        ConversationData data = CachedEntityGetter.getInstance().getNullableConversationData((int) chatId);
        ConversationPermission permission = CachedEntityGetter.getInstance().getConversationPermission(this.chatId);
        ConversationExtendedDetail extendedDetail = CachedEntityGetter.getInstance().getConversationExtendedDetail(this.chatId);

        if(visible) {
            if(data != null && data.isBroadcast()) {

                if(permission != null && permission.canEditHostLive()) {
                    long timeLeft = DateUtils.millisUntil(extendedDetail.getHostLiveExpiry());
                    if(timeLeft > 0) {
                        if(countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        // Ticks roughly every 1000 ms until expiry. For example, 90000 ms left
                        // gives about 90 label updates, each formatting the remaining time into
                        // the stop_live_qa string, and then onFinish restores the "take live"
                        // label.
                        countDownTimer = new CountDownTimer(timeLeft, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                qaText.setText(String.format(Locale.US,
                                        AppGlobals.application.getString(R.string.stop_live_qa),
                                        DateUtils.formatCountdown(millisUntilFinished)));
                                qaIcon.setVisibility(VISIBLE);
                            }
                            @Override
                            public void onFinish() {
                                qaText.setText(AppGlobals.application.getString(R.string.take_live_qa));
                                qaIcon.setVisibility(GONE);
                            }
                        }.start();
                    } else {
                        // The session has expired, so any leftover timer is stopped and the button
                        // returns to its idle label with the pause icon hidden.
                        if(countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        qaText.setText(AppGlobals.application.getString(R.string.take_live_qa));
                        qaIcon.setVisibility(GONE);
                    }

                    BaseChatFragment.animateVisibility(qaView, visible, true);
                    refreshHostInboxCounter();

                    refreshHostInboxCounter();
                } else {
                    // Users without host-live permission get no button, no pause icon and no inbox
                    // counter.
                    BaseChatFragment.animateVisibility(qaView, false, true);
                    qaIcon.setVisibility(GONE);
                    hideHostInboxCounter();
                }
            }
        } else {
            hideHostInboxCounter();
            BaseChatFragment.animateVisibility(qaView, false, true);
        }
    }

    @Override
    public void onApply(String id, TimerAdapter timerAdapter) {
        TakeLiveQaListener listener = getmListener();
        if(listener != null)
            listener.onLoadingStateChanged(true);

        goOnlineForAma(timerAdapter.getSelected());
    }

    @Override
    public void onCancel(String id) {}

    @Override
    public void onSecondsChanged(int remainingSeconds) {
        PostStats stats = CachedEntityGetter.getInstance().getConversationStatistics(chatId);
        Typeface typeface = TypefaceLoader.getTypeface(getContext(), "fonts/SourceSansPro-Bold.ttf");

        if(stats != null) {
            SpannableString membersText = new SpannableString(String.format(ResourceHelper.getStringValue(R.string.x_members), stats.getTotalParticipants()));
            membersText.setSpan(new CustomTypefaceSpan("", typeface), 0, membersText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            SpannableString willBeNotified = new SpannableString(String.format(ResourceHelper.getStringValue(R.string.will_be_notified), timerDialog.getFormattedTime()));
            timerDialog.setText(TextUtils.concat(membersText, " ", willBeNotified));
        }
    }

    /**
     * Adds the one-time info popup on top of mainView with a slide-in from the bottom;
     * onCloseClicked() removes it.
     */
    private void showGoLiveView() {
        goLiveView = new AmaPopupView(getContext());
        goLiveView.setmListener(this);
        goLiveView.setCanGoLiveFromHere(true);
        RelativeLayout rootView = goLiveView.getView();

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        rootView.startAnimation(anim);

        mainView.addView(rootView);
    }

    @Override
    public void onCloseClicked() {
        if(goLiveView != null) {
            RelativeLayout rootView = goLiveView.getView();

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
            rootView.startAnimation(anim);

            ((FrameLayout) rootView.getParent()).removeView(rootView);
            goLiveView = null;
        }
    }

    @Override
    public void onGoLiveClicked() {
        onCloseClicked();
        onTakeLiveQaClicked();
    }

    /**
     * Posts {"expiry": expiry} to the conversation's go-online endpoint; with chatId 42 the path
     * is "api/v1/conversation/42/go-online-for-ama-post". JSON or queueing exceptions are only
     * printed.
     */
    private void goOnlineForAma(int expiry) {
        try {
            com.talronix.pepoandroid.volley.RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject data = new JSONObject();

            String url = String.format(Locale.US, "api/v1/conversation/%d/go-online-for-ama-post", this.chatId);

            data.put("expiry", expiry);

            ApiJsonRequest api = new ApiJsonRequest(com.android.volley.Request.Method.POST, url, data, null, createGoOnlineListener(), null);

            requestQueue.add(api);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private com.talronix.pepoandroid.volley.Response.Listener<JSONObject> createGoOnlineListener() {
        return new com.talronix.pepoandroid.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    TakeLiveQaListener listener = getmListener();
                    if(listener != null)
                        listener.onLoadingStateChanged(false);

                    if(response.getBoolean("success")) {
                        showLiveSessionBegunPopup();
                        refreshLiveQaState(true);
                    } else {
                        response.getJSONObject("err");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void showLiveSessionBegunPopup() {
        liveSessionPopup = new SharePopupDialog(ResourceHelper.getStringValue(R.string.live_session_has_begun),
                ResourceHelper.getStringValue(R.string.great_tell_you_social_media_followers), getContext());
        liveSessionPopup.setListener(this);
        liveSessionPopup.show();
    }

    @Override
    public void onShareClick(View view) {
        switch(view.getId()) {
            case R.id.whatsapp_iv:
                whatsappRequested = true;
                shareLiveSession();
                break;
            case R.id.facebook_iv:
                facebookRequested = true;
                shareLiveSession();
                break;
            case R.id.twitter_icon:
                twitterRequested = true;
                shareLiveSession();
                break;
            case R.id.share_icon:
                shareRequested = true;
                shareLiveSession();
                break;
        }
    }

    private void shareLiveSession() {

        ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(chatId);
        ChatShareInfo shareInfo = conversationData.getShareInfo();
        ShareData shareData;

        if(shareInfo == null)
            return;

        if(whatsappRequested) {
            whatsappRequested = false;

            shareData = CommonUtils.buildShareData(shareInfo, "whatsapp", "");

            // Opens the app with this package name directly with the built share text; the other
            // two app branches follow the same pattern with their own package and label.
            CommonUtils.shareToApp(getContext(), "com.whatsapp", ResourceHelper.getStringValue(R.string.whatsapp), shareData.getShareText());
        } else if(facebookRequested) {
            facebookRequested = false;

            shareData = CommonUtils.buildShareData(shareInfo, "facebook", "");

            CommonUtils.shareToApp(getContext(), "com.facebook.katana", ResourceHelper.getStringValue(R.string.facebook), shareData.getShareText());
        } else if(twitterRequested) {
            twitterRequested = false;

            shareData = CommonUtils.buildShareData(shareInfo, "twitter", "");

            CommonUtils.shareToApp(getContext(), "com.twitter.android", ResourceHelper.getStringValue(R.string.twitter), shareData.getShareText());
        } else if(shareRequested) {
            shareRequested = false;

            // The generic share tray is not opened here; its data goes to the listener, which
            // handles the share.
            shareData = CommonUtils.buildShareData(shareInfo, "share_tray", "");

            TakeLiveQaListener listener = getmListener();
            if(listener != null)
                listener.onShareRequested(shareData);
        }
    }

    public FrameLayout getMainView() {
        return mainView;
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        TakeLiveQaListener listener = getmListener();
        if(listener != null)
            listener.onLoadingStateChanged(loading);
    }

    @Override
    public void onSuccess() {
        refreshLiveQaState(true);
    }

    /**
     * Returns true when no inline sheet is open. If one is open, it is dismissed in the same call
     * and false is returned, so callers can treat the action as consumed.
     */
    public boolean isLiveQaInlineHidden() {
        if(liveQaInlineShown) {
            onDismiss();
            return false;
        } else
            return true;
    }

    @Override
    public void onDismiss() {
        if(liveQaInlineView.getParent() != null) {
            liveQaInlineShown = false;
            mainView.removeView(liveQaInlineView);
        }
    }

    /**
     * For hosts with host-live permission, the counter container is always shown, and the numeric
     * badge appears only when the cached total pending count is above zero. For example, 3 pending
     * shows "3" and 0 shows an empty container. Everyone else has both hidden.
     */
    public void refreshHostInboxCounter() {
        ConversationPermission permission = CachedEntityGetter.getInstance().getConversationPermission(this.chatId);

        if(permission != null && permission.canEditHostLive()) {
            if(getContext() != null) {
                PendingCounts counts = CachedEntityGetter.getInstance().getHostInboxStats(chatId);
                if(counts.getTotalPending() > 0) {
                    pendingRequestsCount.setText(String.valueOf(counts.getTotalPending()));
                    pendingRequestsCount.setVisibility(VISIBLE);
                } else {
                    pendingRequestsCount.setVisibility(GONE);
                }
            }
            BaseChatFragment.animateVisibility(hostInboxCounter, true, false);
        } else {
            pendingRequestsCount.setVisibility(GONE);
            hideHostInboxCounter();
        }
    }

    private void hideHostInboxCounter() {
        BaseChatFragment.animateVisibility(hostInboxCounter, false, false);
    }

    public void hideUnreadCount() {
        unreadCount.setVisibility(GONE);
        updateJumpToBottom();
    }

    /**
     * Shows the jump-to-bottom button whenever the last page is off screen. Unread messages take
     * priority and hide the error icon. With no unread messages but pending ones, the unread badge
     * is hidden and the error icon shown. With neither, the badges are left as they were. When the
     * last page is visible, the button and error icon are hidden.
     */
    public void updateJumpToBottom() {
        if(!lastPageVisible) {
            if(unreadMessageCount > 0) {
                errorIcon.setVisibility(GONE);
            } else if(pendingMessagesPresent) {
                unreadCount.setVisibility(GONE);
                errorIcon.setVisibility(VISIBLE);
            }

            BaseChatFragment.animateVisibility(jumpToBottomView, true, false);
        } else {
            errorIcon.setVisibility(GONE);
            BaseChatFragment.animateVisibility(jumpToBottomView, false, false);
        }
    }

    /**
     * Unregisters the broadcast receiver and stops the countdown so neither keeps calling into
     * this view after it is discarded.
     */
    public void release() {
        releaseBroadcastReceiver();
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Reads unreadMessageCount as set earlier by setUnreadMessageCount().
     */
    public void showUnreadCount() {
        unreadCount.setText(String.valueOf(unreadMessageCount));
        unreadCount.setVisibility(VISIBLE);
        updateJumpToBottom();
    }

    public void setPendingMessagesPresent(boolean present) {
        this.pendingMessagesPresent = present;
    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        // Uses a per-chat action so inbox broadcasts for other chats are not delivered here.
        chatInboxAction = "chat_inbox_counts_" + chatId;
        intentFilter.addAction(chatInboxAction);
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ((chatInboxAction.compareTo(action) == 0)) {
            refreshHostInboxCounter();
        }
    }

    public void releaseBroadcastReceiver() {
        broadcastReceiver.unregister(getContext());
        broadcastReceiver = null;
    }
}
