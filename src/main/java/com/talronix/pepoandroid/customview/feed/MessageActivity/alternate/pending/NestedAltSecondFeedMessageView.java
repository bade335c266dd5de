/*
 * Pairs a SingleMessageView with the PendingProgressMessageView overlay: the only override returns
 * a new SingleMessageView, so progress, retry, cancel and reaction hiding all come from the
 * parent.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.pending;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.SingleMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

public class NestedAltSecondFeedMessageView extends PendingProgressMessageView{
    public NestedAltSecondFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected SingleMessageView getBaseFeedMessageView() {
        return new SingleMessageView(getContext());
    }

}
