/*
 * Spotlight row whose bindContent passes the inherited message_status_text frame to
 * bindPendingReplies.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;

public class SpotlightSimpleViewHolder extends SpotlightMessageViewHolder {
    public SpotlightSimpleViewHolder(View itemView, int mediaHeight) {
        super(itemView, mediaHeight);
    }

    @Override
    public void bindContent() {
        bindPendingReplies(getMessage(), statusTextLayout);
    }
}
