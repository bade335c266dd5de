/*
 * Adds nothing to ChatMessageViewHolder beyond passing the row view to it.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;

public class PlainChannelViewHolder extends ChatMessageViewHolder {
    public PlainChannelViewHolder(View itemView) {
        super(itemView);
    }
}
