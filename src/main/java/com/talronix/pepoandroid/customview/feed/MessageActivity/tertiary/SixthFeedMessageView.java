package com.talronix.pepoandroid.customview.feed.MessageActivity.tertiary;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.FeedMessageActivityView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.SpotlightMessageView;

/**
 * Feed row whose base message body is a SpotlightMessageView; it adds nothing else to
 * FeedMessageActivityView.
 */
public class SixthFeedMessageView  extends FeedMessageActivityView {
    public SixthFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected SpotlightMessageView getBaseFeedMessageView() {
        return new SpotlightMessageView(getContext());
    }
}
