package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;

/**
 * The AMA row of the current user's own question (chat_message_self_ama_message): the guest
 * message sits on the right, like the user's own posts.
 */
public class SelfAmaMessageViewHolder extends RightAlignedMessageView {

    public SelfAmaMessageViewHolder(View view, int messageViewWidth) {
        super(view, messageViewWidth);
    }

    /**
     * Its layout has no retry overlay or posting line of the post rows: the status line shows the
     * pending replies, as in every AMA row.
     */
    @Override
    protected void bindGuestPendingStatus() {
        bindPendingReplies(getGuestMessageView().getChatData(), messageStatusText);
    }
}
