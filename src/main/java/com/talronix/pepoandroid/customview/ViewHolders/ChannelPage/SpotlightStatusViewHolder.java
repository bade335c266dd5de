/*
 * Spotlight row for a status that may still be pending. It finds status, overlay and progress
 * views and asks the spotlight view to add an uploading-status frame. bindContent passes these,
 * with the media layout and the formatted time, to bindPendingStatus.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talronix.production.R;

public class SpotlightStatusViewHolder extends SpotlightMessageViewHolder {



    public FrameLayout statusTextLayout2;
    public ProgressBar progressBar;
    public View overlayView;
    public TextView statusView;
    public FrameLayout postLayout;


    public SpotlightStatusViewHolder(View itemView, int mediaHeight) {
        super(itemView, mediaHeight);
        // Same id as the inherited statusTextLayout, so both fields refer to one view.
        statusTextLayout2 = (FrameLayout) itemView.findViewById(R.id.message_status_text);
        statusView = (TextView) itemView.findViewById(R.id.message_status);
        overlayView = itemView.findViewById(R.id.message_overlay);
        progressBar = (ProgressBar) itemView.findViewById(R.id.item_progress_bar);

        // The frame is created by the spotlight view, which exists only once the base constructor
        // has run.
        postLayout = getMessageView().addUploadingStatusView();
    }

    /**
     * Another name for setProgressVisible.
     */
    public void showProgress(boolean isVisible) {
        setProgressVisible(isVisible);
    }

    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void bindContent() {
        bindPendingStatus(getMessage(), getMediaLayout(), overlayView, statusTextLayout2, postLayout, progressBar, chatTime, formatTime(getMessage()));
    }


}
