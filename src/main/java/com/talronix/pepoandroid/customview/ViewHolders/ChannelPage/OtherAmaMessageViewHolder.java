package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;

/**
 * The AMA row of another user's question (chat_message_different_ama_message): the guest message
 * sits on the left, like other users' posts.
 */
public class OtherAmaMessageViewHolder extends LeftAlignedMessageView {

    public OtherAmaMessageViewHolder(View view, int messageViewWidth) {
        super(view, messageViewWidth);
    }
}
