/*
 * Pairs a SpotlightMessageView with the PendingProgressMessageView overlay: the only override
 * returns a new SpotlightMessageView, so progress, retry and cancel handling come from the parent.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity.primary.pending;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.SpotlightMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

public class NestedThirdFeedMessageView extends PendingProgressMessageView {
    public NestedThirdFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected SpotlightMessageView getBaseFeedMessageView() {
        return new SpotlightMessageView(getContext());
    }
}
