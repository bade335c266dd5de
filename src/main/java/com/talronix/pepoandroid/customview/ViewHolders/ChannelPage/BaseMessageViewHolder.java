/*
 * Base for channel message rows. It finds the reaction views, keeps the action listener behind a
 * weak reference and shows a message's send state. Subclasses record the bound message id, which
 * onClick passes to the listener when the reaction icon, the status line or the retry overlay is
 * tapped. bindPendingStatus picks among the retry, uploading and posting states using the
 * message's hidden flag, its cached status and any MessageSender registered for it.
 * bindPendingReplies shows a tappable pending-replies line for visible messages.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.reactions.MessageReactionsView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.postmessage.MessageSender;
import com.talronix.pepoandroid.helpers.postmessage.MessageSenderProvider;
import com.talronix.pepoandroid.pojos.CircularProgressBar;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

/**
 * The holder is the click listener of the reaction icon, the status line and the retry overlay,
 * and onClick tells them apart by view id.
 */
public class BaseMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout reactionsWrapper;

    public LinearLayout getReactionsReplyMainView() {
        return reactionsReplyMainView;
    }

    private LinearLayout reactionsReplyMainView;

    public LinearLayout getReactionsIconLayout() {
        return reactionsIconLayout;
    }

    private LinearLayout reactionsIconLayout;
    /**
     * A weak reference, so the holder never keeps the listener alive. Once the listener is
     * collected, getListener returns null and clicks are ignored.
     */
    private WeakReference<MessageActionListener> listener;
    /**
     * Stays 0 until a subclass calls setMessageId, and it is what onClick reports to the listener.
     */
    private long messageId;

    public void setListener(MessageActionListener listener) {
        this.listener = new WeakReference<MessageActionListener>(listener);
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public MessageActionListener getListener() {
        return listener != null ? listener.get() : null;
    }

    public LinearLayout getReactionsWrapper() {
        return reactionsWrapper;
    }

    /** The strip that holds the reactions and replies views of the bound message. */
    public LinearLayout getReactionsContainer() {
        return reactionsReplyMainView;
    }

    public MessageReactionsView getReactionsView() {
        return getReactionsGridContainer();
    }

    public void setMessageActionListener(MessageActionListener listener) {
        setListener(listener);
    }

    /**
     * Each view is looked up by id and may be null if the layout lacks it. Only the reaction icon
     * is null-checked before the click listener is attached.
     */
    public BaseMessageViewHolder(View itemView) {
        super(itemView);
        this.reactionsWrapper = (LinearLayout) itemView.findViewById(R.id.reactions_wrapper);
        this.reactionsIconLayout = (LinearLayout) itemView.findViewById(R.id.reactions_icon_ll);
        this.reactionsReplyMainView = (LinearLayout) itemView.findViewById(R.id.reactions_reply_main_view_in_ama);

        if(this.reactionsIconLayout != null) {
            this.reactionsIconLayout.setOnClickListener(this);
        }
    }

    /**
     * The grid is searched only inside the reactions strip, so this returns null once
     * resetTagLayout has emptied the strip and before a new grid is added.
     */
    public MessageReactionsView getReactionsGridContainer() {
        FrameLayout reactionsGridContainerFrame = (FrameLayout) reactionsReplyMainView.findViewById(R.id.reactions_grid_container);
        if (reactionsGridContainerFrame != null) {
            return (MessageReactionsView) reactionsGridContainerFrame;
        }
        return null;
    }

    /**
     * Needs chatData, guardOverlay, messagePostText and progressBarStatusView to be non-null.
     * mediaHolder and progressBarView may be null, and messageStatusText is dereferenced when the
     * retry state shows. For example, a hidden message whose cached status is "is_temp_failed"
     * shows the overlay, the status text and, if it has media, a retry icon.
     */
    public void bindPendingStatus(
            BaseMessageData chatData, ViewGroup mediaHolder, View guardOverlay,
            FrameLayout messageStatusText, FrameLayout messagePostText,
            ProgressBar progressBarView, TextView progressBarStatusView, String progressBarText) {
        boolean showRetryOption = false;
        boolean showPostingMsg = false;
        String postingStatus = null;
        View progBar = null;
        // Removes the progress bar and retry icon left by an earlier bind, found by their tags, so
        // a recycled media holder never shows two. progBar is reset so a current bar can be
        // attached below.
        if (mediaHolder != null) {
            progBar = mediaHolder.findViewWithTag("CircularProgressBar");
            if (progBar != null) {
                mediaHolder.removeView(progBar);
                progBar = null;
            }
            View mediaRetry = mediaHolder.findViewWithTag("media_retry");
            if (mediaRetry != null) {
                mediaHolder.removeView(mediaRetry);
            }
        }
        boolean hasAttachments = chatData.getAttachments().size() > 0;
        // A hidden message takes the send-state path. A visible one shows its time text and
        // pending replies instead.
        if (chatData.isHidden()) {
            // The status match ignores case. A temp-failed message goes straight to the retry
            // option without looking up a sender.
            if (chatData.getCachedMessageStatus() != null && chatData.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed")) {
                showRetryOption = true;
            } else {
                MessageSenderProvider messageSenderProvider = MessageSenderProvider.getInstance();
                // A null sender means no send is registered for this message, and then neither the
                // posting state nor the progress bar is shown.
                MessageSender sender = messageSenderProvider.getSender(Long.valueOf(chatData.getMessageId()));
                if (sender != null && mediaHolder != null && hasAttachments) {
                    // The status text is set only once the sender has started and has an uploader.
                    // It reads posting when the upload has finished and uploading before that,
                    // each after the same fixed prefix.
                    if (sender.isStarted() && sender.getUploader() != null) {
                        if(sender.getUploader().isFinished()) {
                            postingStatus = "\ud83d\udd50 " + ResourceHelper.getStringValue(R.string.posting_status);
                        } else {
                            postingStatus = "\ud83d\udd50 " + ResourceHelper.getStringValue(R.string.uploading_status);
                        }
                    }
                    CircularProgressBar progressBar = sender.getProgressBar();
                    // A bar at 100 counts as done and is not attached.
                    if (progressBar != null && progressBar.getProgress() != 100) {
                        if (progBar == null) {
                            // The sender keeps the same bar instance across binds, so it is
                            // detached from any previous holder before being added here.
                            ViewGroup parent = (ViewGroup) progressBar.getParent();
                            if (parent != null) {
                                parent.removeView(progressBar);
                            }
                            progressBar.setTag("CircularProgressBar");
                            mediaHolder.addView(progressBar, mediaHolder.getChildCount());
                        }
                    }
                    showPostingMsg = true;
                } else if (sender != null) {
                    showPostingMsg = true;
                }
                if (showPostingMsg && progressBarView != null) {
                    progressBarView.setVisibility(View.VISIBLE);
                }
            }
            // The time/status view is hidden while the message is hidden.
            progressBarStatusView.setVisibility(View.GONE);
        } else {
            progressBarStatusView.setText(progressBarText);
            progressBarStatusView.setVisibility(View.VISIBLE);
            bindPendingReplies(chatData, messageStatusText);
        }

        // The retry state shows the guard overlay and a not-delivered line, and adds a retry icon
        // over any media.
        if (showRetryOption) {
            guardOverlay.setVisibility(View.VISIBLE);

            PendingMessage pm = CachedEntityGetter.getInstance().getPendingMessageObject(chatData.getMessageId());
            // Online, or with three or more attempts, it shows plain not-delivered text. Offline
            // with fewer attempts it shows the attempt-pending text. For example, offline after 2
            // attempts gives the pending text, and after 3 the plain one.
            if (AppGlobals.isOnline || pm.getRetrialCount() >= 3) {
                String retryText = ResourceHelper.getStringValue(R.string.message_not_delivered);
                TextView messageStatus = ((TextView) messageStatusText.findViewById(R.id.message_status));
                messageStatus.setText(retryText);
            } else {
                String retryText = ResourceHelper.getStringValue(R.string.message_not_delivered_attempt_pending);
                TextView messageStatus = ((TextView) messageStatusText.findViewById(R.id.message_status));
                messageStatus.setText(retryText);
            }
            messageStatusText.setVisibility(View.VISIBLE);

            // A tap reaches onClick, which reports the holder's messageId field to onRetryClicked.
            guardOverlay.setTag(chatData.getMessageId());
            guardOverlay.setOnClickListener(this);

            if (hasAttachments && mediaHolder != null) {
                ImageView mediaRetryView = new ImageView(MyApplication.getInstance().getApplicationContext());
                mediaRetryView.setImageResource(R.drawable.media_retry);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // MATCH_PARENT has the same value, -1, as RelativeLayout.TRUE, so this turns
                // centering on.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mediaRetryView.setLayoutParams(layoutParams);
                mediaRetryView.setTag("media_retry");
                mediaRetryView.bringToFront();
                mediaHolder.addView(mediaRetryView);
            }
        } else {
            guardOverlay.setVisibility(View.GONE);
        }

        // The posting line shows only while a send status exists. Its top margin is dp_30 for a
        // message with no text and dp_50 otherwise. The cast requires its parent to be a
        // RelativeLayout.
        if (!TextUtils.isEmpty(postingStatus)) {
            ((TextView) messagePostText.findViewById(R.id.message_post_text)).setText(postingStatus);

            if(TextUtils.isEmpty(chatData.getText())) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messagePostText.getLayoutParams();
                layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_30);
                messagePostText.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messagePostText.getLayoutParams();
                layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_50);
                messagePostText.setLayoutParams(layoutParams);
            }

            messagePostText.setVisibility(View.VISIBLE);
            messagePostText.bringToFront();
        } else {
            messagePostText.setVisibility(View.GONE);
        }
    }

    /**
     * A null status view does nothing. Otherwise it is first hidden and its listener cleared, so a
     * recycled row keeps no stale line. Only a visible message with non-empty pending-replies text
     * for its message and conversation shows the line and makes it tappable.
     */
    public void bindPendingReplies(BaseMessageData chatData, FrameLayout messageStatusText) {
        if (messageStatusText != null) {
            messageStatusText.setVisibility(View.GONE);
            messageStatusText.setOnClickListener(null);
            if (!chatData.isHidden()) {
                String pendingRepliesText = PendingMessageEntityModel.getInstance().getPendingRepliesText(chatData.getMessageId(), chatData.getConversationId());
                if (!TextUtils.isEmpty(pendingRepliesText)) {
                    TextView messageStatus = ((TextView) messageStatusText.findViewById(R.id.message_status));
                    messageStatus.setText(pendingRepliesText);
                    messageStatusText.setVisibility(View.VISIBLE);
                    messageStatusText.setTag(chatData.getMessageId());
                    messageStatusText.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * With no live listener every tap is ignored. A tap on the status line reports stateIdle
     * through onReactionSelected, and a tap on the overlay asks for a retry.
     */
    @Override
    public void onClick(View v) {
        MessageActionListener listener = getListener();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.reactions_icon_ll:
                    listener.onReplyClicked(this);
                    break;
                case R.id.message_status_text:
                    listener.onReactionSelected(messageId, AppGlobals.stateIdle);
                    break;
                case R.id.message_overlay:
                    listener.onRetryClicked(messageId);
                    break;
            }
        }
    }

    public static interface MessageActionListener {
        public void onRetryClicked(long messageId);

        public void onReplyClicked(RecyclerView.ViewHolder holder);

        void onReactionSelected(long messageId, int rUrl);
    }
}
