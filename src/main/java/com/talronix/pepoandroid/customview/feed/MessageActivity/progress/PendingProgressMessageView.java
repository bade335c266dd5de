/*
 * Plugs a GuestHostMessageView into the FeedMessageActivityView frame: the only override,
 * getBaseFeedMessageView, builds a new instance on each call, and all other behaviour is
 * inherited.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.feed.MessageActivity.FeedMessageActivityView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.postmessage.MessageSender;
import com.talronix.pepoandroid.helpers.postmessage.MessageSenderProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.CircularProgressBar;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.production.R;

public abstract class PendingProgressMessageView extends FeedMessageActivityView implements View.OnClickListener, MessageSender.ProgressListener {

    /**
     * Overlay root with id progress_bar_ll, so its own clicks reach onClick and are forwarded to
     * the interaction listener.
     */
    private RelativeLayout progressContainer;
    /**
     * Scaled 0 to 100 in createProgressBar; sender progress values are written into it unchanged,
     * so they are read on that scale.
     */
    private CircularProgressBar circularProgressBar;

    /**
     * Shown only when the message has a nonzero local media id but no sender is registered for it.
     */
    private ImageView retryImage;

    public PendingProgressMessageView(Context context) {
        super(context);
    }

    @Override
    protected void addChannelReactionView(RelativeLayout containerView, View contentView) {
        super.addChannelReactionView(containerView, contentView);
        // The parent builds the reaction view first; hiding it afterwards means it starts gone
        // here.
        getChannelReactionView().setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the three handled below falls through to the parent's click handling.
        switch (v.getId()) {
            case R.id.feed_drop_down_img:
            case R.id.progress_bar_ll:
                if(null != getFeedMessageInteractionListener()) {
                    getFeedMessageInteractionListener().onContentActionSelected(getContentData(), getmMessageData());
                }
                break;
            case R.id.circular_progress_bar:
                // With no message data or no registered sender the tap does nothing.
                if(null != getmMessageData()) {
                    MessageSender messageSender = MessageSenderProvider.getInstance().getSender(getmMessageData().getMessageId());
                    if(null != messageSender) {
                        messageSender.cancel();
                    }
                }
                break;
            default:
                super.onClick(v);
        }
    }

    private RelativeLayout initViews(){
        progressContainer = new RelativeLayout(getContext());
        progressContainer.setId(R.id.progress_bar_ll);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Aligning all four edges to the container view makes the overlay cover it; top plus
        // bottom alignment overrides the WRAP_CONTENT height.
        lp.addRule(RelativeLayout.ALIGN_TOP, getContainerView().getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, getContainerView().getId());
        lp.addRule(RelativeLayout.ALIGN_START, getContainerView().getId());
        lp.addRule(RelativeLayout.ALIGN_END, getContainerView().getId());
        progressContainer.setLayoutParams(lp);
        progressContainer.setBackgroundColor(ResourceHelper.getColorValue(R.color.trans_white_80));
        progressContainer.setVisibility(VISIBLE);
        // The bar is added before the retry image, so where both are visible the centred retry
        // icon draws on top.
        circularProgressBar = createProgressBar();
        progressContainer.addView(circularProgressBar);
        progressContainer.setOnClickListener(this);

        retryImage = new ImageView(MyApplication.getInstance().getApplicationContext());
        retryImage.setImageResource(R.drawable.media_retry);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the retry icon in the overlay.
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        retryImage.setLayoutParams(lp1);
        progressContainer.addView(retryImage);
        return progressContainer;
    }

    @Override
    protected void addProgressOverlay() {
        // Appended as the last child so it is drawn after the message content added earlier.
        addView(initViews());
    }

    private CircularProgressBar createProgressBar() {
        CircularProgressBar mProgressBar = new CircularProgressBar(AppGlobals.application, null, R.style.Widget_ProgressBar_Holo_CircularProgressBar);
        mProgressBar.setId(R.id.circular_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        // The dp_50 dimension is truncated to whole pixels for both width and height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)AppGlobals.application.getResources().getDimension(R.dimen.dp_50),
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_50));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mProgressBar.setLayoutParams(layoutParams);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setOnClickListener(this);
        return mProgressBar;
    }

    @Override
    public void bindData(Object data) {
        // This requires addProgressOverlay to have run first, because progressContainer and
        // circularProgressBar are created there. getmMessageData() is dereferenced without a null check.
        super.bindData(data);
        // Cases in order: no cached pending message, or status 4, hides the whole overlay; a zero
        // local media id hides bar and retry; otherwise a registered sender shows the bar and no
        // sender shows retry.
        PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(getmMessageData().getMessageId());
        if (null == pendingMessage) {
            progressContainer.setVisibility(GONE);
        } else if(4 == pendingMessage.getStatus()){
            progressContainer.setVisibility(GONE);
        } else if(0 == pendingMessage.getLocalMediaId()){
            // Container visibility is not set in this branch, so it keeps its state from creation
            // or the previous bind.
            circularProgressBar.setVisibility(View.GONE);
            retryImage.setVisibility(View.GONE);
        } else {
            MessageSender messageSender = MessageSenderProvider.getInstance().getSender(getmMessageData().getMessageId());
            if (null != messageSender) {
                // For example, progress 100 hides the bar, while 40 sets it to 40 of 100 and shows
                // it.
                if(100 == messageSender.getProgress()) {
                    circularProgressBar.setVisibility(GONE);
                } else {
                    circularProgressBar.setProgress(messageSender.getProgress());
                    circularProgressBar.setVisibility(VISIBLE);
                }
                retryImage.setVisibility(View.GONE);
                // Registration lets onProgress move the bar while bound; resetView clears it
                // again.
                messageSender.setProgressListener(this);
            } else {
                retryImage.setVisibility(View.VISIBLE);
                circularProgressBar.setVisibility(GONE);
            }
            progressContainer.setVisibility(VISIBLE);
        }
    }

    @Override
    public void resetView() {
        // Runs before super.resetView, while getmMessageData still gives this message's id, so the
        // sender stops reporting to a view about to be reused.
        if(null != getmMessageData()) {
            MessageSender messageSender = MessageSenderProvider.getInstance().getSender(getmMessageData().getMessageId());
            if(null != messageSender) {
                messageSender.setProgressListener(null);
            }
        }
        super.resetView();
    }

    @Override
    public void onProgress(int progress) {
        // circularProgressBar is null until addProgressOverlay runs.
        if(null != circularProgressBar) {
            circularProgressBar.setProgress(progress);
        }
    }
}
