package com.talronix.pepoandroid.customview.feed.MessageActivity.userfeed.nested;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.SingleMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

/**
 * Pending-upload row of the user feed for the tags kind (the pending form of FifthFeedMessageView):
 * PendingProgressMessageView supplies the progress and retry overlay, and the body is a SingleMessageView.
 */
public class UserFeedVideoView extends PendingProgressMessageView {
    public UserFeedVideoView(Context context) {
        super(context);
    }

    @Override
    protected SingleMessageView getBaseFeedMessageView() {
        return new SingleMessageView(getContext());
    }
}
