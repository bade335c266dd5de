/*
 * Pairs a GuestHostMessageView with the PendingProgressMessageView overlay: the only override
 * returns a new GuestHostMessageView, so progress, retry, cancel and reaction hiding all come from
 * the parent.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.pending;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.GuestHostMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

public class NestedAltFirstFeedMessageView extends PendingProgressMessageView{
    public NestedAltFirstFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected GuestHostMessageView getBaseFeedMessageView() {
        return new GuestHostMessageView(getContext());
    }

}
