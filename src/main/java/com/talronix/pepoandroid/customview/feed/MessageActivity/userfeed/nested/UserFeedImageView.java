package com.talronix.pepoandroid.customview.feed.MessageActivity.userfeed.nested;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.SpotlightMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

/**
 * Pending-upload row of the user feed for the link kind (the pending form of SixthFeedMessageView):
 * PendingProgressMessageView supplies the progress and retry overlay, and the body is a SpotlightMessageView.
 */
public class UserFeedImageView extends PendingProgressMessageView {
    public UserFeedImageView(Context context) {
        super(context);
    }

    @Override
    protected SpotlightMessageView getBaseFeedMessageView() {
        return new SpotlightMessageView(getContext());
    }
}
