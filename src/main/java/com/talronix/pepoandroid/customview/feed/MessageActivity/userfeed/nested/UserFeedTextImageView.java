package com.talronix.pepoandroid.customview.feed.MessageActivity.userfeed.nested;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.MessageActivity.GuestHostMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.progress.PendingProgressMessageView;

/**
 * Pending-upload row of the user feed for the text kind (the pending form of FourthFeedMessageView):
 * PendingProgressMessageView supplies the progress and retry overlay, and the body is a GuestHostMessageView.
 */
public class UserFeedTextImageView extends PendingProgressMessageView {
    public UserFeedTextImageView(Context context) {
        super(context);
    }

    @Override
    protected GuestHostMessageView getBaseFeedMessageView() {
        return new GuestHostMessageView(getContext());
    }
}
