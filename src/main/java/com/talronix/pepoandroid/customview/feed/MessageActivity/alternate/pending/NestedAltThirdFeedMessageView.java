/*
 * Pairs a SpotlightMessageView with the PendingProgressMessageView overlay: the only override
 * returns a new SpotlightMessageView, so progress, retry, cancel and reaction hiding all come from
 * the parent.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.pending;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.SpotlightMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

public class NestedAltThirdFeedMessageView extends PendingProgressMessageView{
    public NestedAltThirdFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected SpotlightMessageView getBaseFeedMessageView() {
        return new SpotlightMessageView(getContext());
    }
}
