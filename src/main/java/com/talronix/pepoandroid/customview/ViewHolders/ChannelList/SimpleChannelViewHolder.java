/*
 * A channel row that uses the base ChannelViewHolder binding unchanged.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelList;

import android.view.View;

public class SimpleChannelViewHolder extends ChannelViewHolder {

    public SimpleChannelViewHolder(View rootView) {
        super(rootView);
    }
}
