/*
 * Channel row variant whose bindContent hands the message_status_text frame to the inherited
 * bindPendingReplies.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

public class ChannelStatusViewHolder extends ChannelMessageViewHolder {


    public FrameLayout postTextLayout;

    public ChannelStatusViewHolder(View itemView, int mediaHeight) {
        super(itemView, mediaHeight);
        sideLayout = (RelativeLayout) itemView.findViewById(R.id.side_layout);
        mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_rl);
        // Despite its name, this field holds the message_status_text frame, not the post text
        // frame.
        postTextLayout = (FrameLayout) itemView.findViewById(R.id.message_status_text);
    }

    /**
     * Same as the post holder's style except that the 15dp goes to the time's left padding. The
     * bubble top gap is 2dp when compact and 5dp otherwise. Avatar and badge are hidden only when
     * compact.
     */
    public void applyLayoutStyle(boolean isCompactView) {
        int margin15 = ResourceHelper.getDimensionValue(R.dimen.dp_15);
        chatTime.setPadding(margin15, chatTime.getPaddingTop(), chatTime.getPaddingRight(), chatTime.getPaddingBottom());
        int margin2 = ResourceHelper.getDimensionValue(R.dimen.dp_2);
        int margin5 = ResourceHelper.getDimensionValue(R.dimen.dp_5);
        int spoofMargin = margin2;
        if (!isCompactView) {
            spoofMargin = margin5;
        }

        getBubbleLayout().setPadding(0, spoofMargin, 0, 0);

        if (isCompactView) {
            profileImage.setVisibility(View.GONE);
            verifiedBadgeView.setVisibility(View.GONE);
        } else {
            profileImage.setVisibility(View.VISIBLE);
            verifiedBadgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindContent() {
        bindPendingReplies(getMessage(), postTextLayout);
    }
}
