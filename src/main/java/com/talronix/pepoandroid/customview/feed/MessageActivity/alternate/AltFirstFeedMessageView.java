package com.talronix.pepoandroid.customview.feed.MessageActivity.alternate;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.FeedMessageActivityView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.GuestHostMessageView;

/**
 * Feed row whose base message body is a GuestHostMessageView; it adds nothing else to
 * FeedMessageActivityView.
 */
public class AltFirstFeedMessageView  extends FeedMessageActivityView {
    public AltFirstFeedMessageView(Context context) {
        super(context);
    }

    @Override
    protected GuestHostMessageView getBaseFeedMessageView() {
        return new GuestHostMessageView(getContext());
    }

}
