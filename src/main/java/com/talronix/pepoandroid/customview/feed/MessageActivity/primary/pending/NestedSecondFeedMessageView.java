/*
 * Pairs a SingleMessageView with the PendingProgressMessageView overlay: the only override returns
 * a new SingleMessageView, so progress, retry and cancel handling come from the parent.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity.primary.pending;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.SingleMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

public class NestedSecondFeedMessageView extends PendingProgressMessageView {
    public NestedSecondFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected SingleMessageView getBaseFeedMessageView() {
        return new SingleMessageView(getContext());
    }
}
