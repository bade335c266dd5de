package com.talronix.pepoandroid.customview.feed.MessageActivity.tertiary;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.FeedMessageActivityView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.SingleMessageView;

/**
 * Feed row whose base message body is a SingleMessageView; it adds nothing else to
 * FeedMessageActivityView.
 */
public class FifthFeedMessageView  extends FeedMessageActivityView {
    public FifthFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected SingleMessageView getBaseFeedMessageView() {
        return new SingleMessageView(getContext());
    }
}
