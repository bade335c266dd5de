/*
 * Channel row for a posted message that may still be pending. It adds a progress bar, an overlay,
 * a status text frame and a post text frame. bindContent passes them, together with the bubble,
 * the time view and the formatted time, to the inherited bindPendingStatus.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

public class ChannelPostViewHolder extends ChannelMessageViewHolder {
    public FrameLayout postTextLayout;
    public View overlayView;
    public FrameLayout statusTextLayout;
    public ProgressBar progressBar;
    public TextView statusView;


    public ChannelPostViewHolder(View itemView, int mediaHeight) {
        super(itemView, mediaHeight);
        progressBar = (ProgressBar) itemView.findViewById(R.id.item_progress_bar);
        overlayView = itemView.findViewById(R.id.message_overlay);
        statusTextLayout = (FrameLayout) itemView.findViewById(R.id.message_status_text);
        statusView = (TextView) itemView.findViewById(R.id.message_status);
        postTextLayout = (FrameLayout) itemView.findViewById(R.id.message_post_text_fl);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden bar frees its space.
     */
    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the time's right padding to 15dp. The bubble's top padding is 2dp when compact and 5dp
     * otherwise. Compact hides the avatar and verified badge, and the normal style shows them. For
     * example, false gives a 5dp top gap with the avatar visible.
     */
    public void applyLayoutStyle(boolean isCompactView) {
        int margin15 = ResourceHelper.getDimensionValue(R.dimen.dp_15);
        // Only the right padding changes; the other three sides keep their current values.
        chatTime.setPadding(chatTime.getPaddingLeft(), chatTime.getPaddingTop(), margin15, chatTime.getPaddingBottom());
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
        // The time is formatted on each bind, so a rebound row shows the current message's time.
        bindPendingStatus(getMessage(), getBubbleLayout(), overlayView, statusTextLayout, postTextLayout, progressBar, chatTime, formatTime(getMessage()));
    }
}
