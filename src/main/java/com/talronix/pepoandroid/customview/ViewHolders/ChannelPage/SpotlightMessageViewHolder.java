/*
 * Base holder for spotlight rows. It builds a SpotlightMessageView sized by mediaHeight, inserts
 * it first in the media layout, and finds the view, reaction and reply counters. bindMessage
 * stores the message and lets ChatMessageViewHolder bind. It then fills the counters from cached
 * stats, binds the spotlight view, and calls the subclass's bindContent. A tap on the spotlight
 * layout is reported to the spotlight view's listener, and a long press to the inherited
 * MessageActionListener as a reply request. Both listener setters here end at the spotlight view.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.messageview.SpotlightMessageView;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;
import com.talronix.production.R;

public abstract class SpotlightMessageViewHolder extends ChatMessageViewHolder implements View.OnClickListener,
        View.OnLongClickListener {


    public FrameLayout statusTextLayout;
    public ImageView bubbleImageView;
    /** The row's root, whose top padding separates it from the row above. */
    public View contentView;
    /** The sender's avatar and name; the adapter listens to both and reads their R.id.user_id tag. */
    public ImageView profileImageView;
    public TextView userNameView;
    public View spotlightLayout;


    /**
     * Returns the spotlight view's own content layout, not the row's root.
     */
    public RelativeLayout getContentLayout() {
        return messageView.getContentView();
    }

    private TextView viewCountView;
    private TextView reactionCountView;
    private TextView replyCountView;
    private RelativeLayout mediaLayout;

    private SpotlightMessageView messageView;

    public RelativeLayout getMediaLayout() {
        return mediaLayout;
    }

    public MessageData getMessage() {
        return message;
    }

    private MessageData message;

    protected SpotlightMessageView getMessageView() {
        return messageView;
    }

    public SpotlightMessageViewHolder(View itemView, int mediaHeight) {
        super(itemView);
        spotlightLayout = itemView.findViewById(R.id.chat_spotlight_main_layout);
        bubbleImageView = (ImageView) itemView.findViewById(R.id.bg_bubble_iv);
        viewCountView = (TextView) itemView.findViewById(R.id.view_count);
        reactionCountView = (TextView) itemView.findViewById(R.id.reaction_count);
        replyCountView = (TextView) itemView.findViewById(R.id.reply_count);
        mediaLayout = (RelativeLayout) itemView.findViewById(R.id.media_layout);
        statusTextLayout = (FrameLayout) itemView.findViewById(R.id.message_status_text);
        // Index 0 puts the view before the media layout's existing children, so those draw on top
        // of it.
        messageView = new SpotlightMessageView(MyApplication.getInstance().getApplicationContext(), mediaHeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        messageView.setLayoutParams(layoutParams);
        mediaLayout.addView(messageView, 0);
        spotlightLayout.setOnClickListener(this);
        spotlightLayout.setOnLongClickListener(this);
        // These public fields alias views the parent already holds.
        contentView = itemView;
        profileImageView = profileImage;
        userNameView = userName;
    }

    /**
     * Same as bindMessage.
     */
    public void bind(MessageData message, FormattedReply blockInfo) {
        bindMessage(message, blockInfo);
    }

    /** In the filter lists the time shows as a relative date-time. */
    public void setHighlightEnabled(boolean highlightEnabled) {
        setUseAltTimeFormat(highlightEnabled);
    }

    /**
     * The bubble layout serves as the message container.
     */
    public ViewGroup getMessageContainer() {
        return getBubbleLayout();
    }

    public void setSpotlightListener(SpotlightMessageView.SpotlightMessageInteractionListener interactionListener) {
        setSpotlightInteractionListener(interactionListener);
    }


    @Override
    public void bindMessage(MessageData message, FormattedReply blockInfo) {
        // Stored first so getMessage returns this message inside bindContent.
        this.message = message;
        super.bindMessage(message, blockInfo);
        bindMessageStats(message);
        messageView.bindMessage(message, blockInfo);
        bindContent();
    }

    /**
     * Reads the message's stats from CachedEntityGetter by message id. With no cached entry, all
     * three counters show 0; a stats entry with 3 replies shows "3" in the reply counter.
     */
    private void bindMessageStats(MessageData message) {
        EntityStats stats = CachedEntityGetter.getInstance().getMessageStats(message.getMessageId());
        if (stats != null) {
            replyCountView.setText(String.valueOf(stats.getTotalReplies()));
            viewCountView.setText(String.valueOf(stats.getTotalViews()));
            reactionCountView.setText(String.valueOf(stats.getTotalReactions()));
        } else {
            replyCountView.setText(String.valueOf(0));
            viewCountView.setText(String.valueOf(0));
            reactionCountView.setText(String.valueOf(0));
        }

    }

    public void setSpotlightInteractionListener(SpotlightMessageView.SpotlightMessageInteractionListener interactionListener) {
        messageView.setSpotlightMessageInteractionListener(interactionListener);
    }

    protected abstract void bindContent();

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_spotlight_main_layout:
                // Nothing happens on a tap until a spotlight listener has been set.
                SpotlightMessageView.SpotlightMessageInteractionListener listener = messageView.getListener();
                if (listener != null) {
                    listener.onMessageDataClicked(message);
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Any id other than the spotlight layout returns false, so the long press is left
        // unhandled.
        boolean handled = false;
        switch (view.getId()) {
            case R.id.chat_spotlight_main_layout:
                MessageActionListener listener = getListener();
                if (listener != null) {
                    listener.onReplyClicked(this);
                }
                // The press is consumed even when no listener is set.
                handled = true;
                break;
        }
        return handled;
    }
}
