package com.talronix.pepoandroid.customview.feed.MessageActivity.tertiary;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.FeedMessageActivityView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.GuestHostMessageView;

/**
 * Feed row whose base message body is a GuestHostMessageView; it adds nothing else to
 * FeedMessageActivityView.
 */
public class FourthFeedMessageView extends FeedMessageActivityView {
    public FourthFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected GuestHostMessageView getBaseFeedMessageView() {
        return new GuestHostMessageView(getContext());
    }

}
