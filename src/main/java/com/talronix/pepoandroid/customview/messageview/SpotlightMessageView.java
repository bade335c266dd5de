/*
 * Renders a square spotlight message with its text, an optional tagged place, a thumbnail taken
 * from cached image or video attachments, and a live countdown to the spotlight's expiry. The
 * caller builds it with a side length and then calls bindMessage, which stores the message and
 * binds text and location, then the countdown, then the thumbnail, in that order. Attaching to a
 * window restarts the countdown from the stored message, and detaching cancels it. A tap reports
 * the message id to a weakly held listener; for a video attachment, the video is downloaded first.
 * Hidden messages decode their thumbnail directly through BitmapUtils and ignore taps.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.emoji.ExpandableTextLayout;
import com.talronix.pepoandroid.customview.typeface.PepoEmojiconSemiBoldTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.DownloadVideo;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ReactionExpiry;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpotlightMessageView extends RelativeLayout implements View.OnClickListener
{

    private ImageView imageView;

    private ImageView playIcon;

    private ImageView spotlightIcon;

    private ProgressBar progressBar;

    /**
     * Set by loadThumbnail; onClick reads it to decide whether a tap downloads videoUrl before
     * notifying the listener.
     */
    private boolean isVideo = false;

    /**
     * Holds the video URL for a video attachment and the image URL for an image attachment;
     * onClick uses it only when isVideo is true.
     */
    private String videoUrl = "";

    /**
     * At most one timer runs at a time, because updateCountdown cancels the previous timer before
     * creating a new one and onDetachedFromWindow cancels it.
     */
    private CountDownTimer countDownTimer;

    private LinearLayout timerView;

    private TextView remainingTimeText;

    /**
     * Null until bindMessage runs; onAttachedToWindow checks for that, while onClick and
     * bindLocation assume it has been set.
     */
    private MessageData messageData;

    private ExpandableTextLayout chatMessageView;

    private TextView locationText;

    /**
     * Held weakly so this view does not keep the listener alive; getListener returns null if no
     * listener was set or it has been collected, and every caller skips the callback in that case.
     */
    private WeakReference<SpotlightMessageInteractionListener> listener;

    private RelativeLayout contentView;

    /**
     * Fixed at construction; the two-argument constructor passes Integer.MAX_VALUE, which in
     * effect leaves the text unlimited.
     */
    private final int maxLines;

    /**
     * Null until addUploadingStatusView is called.
     */
    private FrameLayout uploadingStatusView;

    public void setSpotlightMessageInteractionListener(SpotlightMessageInteractionListener interactionListener)
    {
        this.listener = new WeakReference<>(interactionListener);
    }

    /**
     * size becomes both the width and the height of the content area, and the text gets no line
     * limit.
     */
    public SpotlightMessageView(Context context, int size)
    {
        this(context, size, Integer.MAX_VALUE);
    }

    public SpotlightMessageInteractionListener getListener()
    {
        return this.listener != null ? this.listener.get() : null;
    }


    public RelativeLayout getContentView()
    {
        return this.contentView;
    }

    /**
     * Inflates the layout into this view and caches its children, then overwrites the content
     * view's layout params to make it a square of side width; for example, width 300 px gives a
     * 300×300 area. The view is its own click listener, and it takes the id
     * spotlight_content_view, which is the id that onClick switches on.
     */
    public SpotlightMessageView(Context context, int width, int maxLines)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.spotlight_message_view, this, true);
        this.imageView = (ImageView) findViewById(R.id.image_view);
        this.playIcon = (ImageView) findViewById(R.id.play_icon);
        this.spotlightIcon = (ImageView) findViewById(R.id.spotlight_icon);
        // showTimer and hideTimer cast this background to AnimationDrawable to start and stop it,
        // so it has to stay an AnimationDrawable.
        this.spotlightIcon.setBackgroundDrawable(CommonUtils.createSpotlightLoader());
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.timerView = (LinearLayout) findViewById(R.id.timer_view);
        this.remainingTimeText = (TextView) findViewById(R.id.remaining_time);
        this.chatMessageView = (ExpandableTextLayout) findViewById(R.id.chat_message);
        this.locationText = (TextView) findViewById(R.id.message_location);
        this.contentView = (RelativeLayout) findViewById(R.id.content_view);
        setId(R.id.spotlight_content_view);
        setOnClickListener(this);
        LayoutParams layoutParams = (LayoutParams) this.contentView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        this.contentView.setLayoutParams(layoutParams);
        this.maxLines = maxLines;
        chatMessageView.setMaxLines(this.maxLines);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text size is 14sp.
        chatMessageView.setTextSize(2, 14);
        chatMessageView.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));
        chatMessageView.setLinksClickable(true);
        // Adds no extra spacing and applies a line-height multiplier of 1.2.
        chatMessageView.setLineSpacing(1.0f, 1.2f);
        chatMessageView.setMovementMethod(new LinkMovementMethod());
        chatMessageView.setLinkTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        chatMessageView.setPadding(0, 0, 0, ResourceHelper.getDimensionValue(R.dimen.dp_5));
    }

    /**
     * Builds a hidden 120×30 dp rounded box below chat_message, with a centred uploading label,
     * adds it to this view and returns it so the caller can toggle its visibility. Each call
     * creates and adds another box and replaces the stored reference.
     */
    public FrameLayout addUploadingStatusView()
    {
        this.uploadingStatusView = new FrameLayout(getContext());
        this.uploadingStatusView.setId(R.id.message_post_text_fl);
        LayoutParams uploadingStatusLayoutParams = new LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_120), ResourceHelper.getDimensionValue(R.dimen.dp_30));
        uploadingStatusLayoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_10), ResourceHelper.getDimensionValue(R.dimen.dp_15), 0, 0);
        uploadingStatusLayoutParams.addRule(RelativeLayout.BELOW, R.id.chat_message);
        this.uploadingStatusView.setLayoutParams(uploadingStatusLayoutParams);
        this.uploadingStatusView.setVisibility(GONE);
        this.uploadingStatusView.setBackground(ResourceHelper.getDrawableValue(R.drawable.trans_black_round_view));
        PepoEmojiconSemiBoldTextView uploadingStatusText = new PepoEmojiconSemiBoldTextView(getContext());
        uploadingStatusText.setId(R.id.message_post_text);
        uploadingStatusText.setGravity(Gravity.START | Gravity.TOP);
        uploadingStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        uploadingStatusText.setTextColor(ResourceHelper.getColorValue(R.color.white));
        uploadingStatusText.setText(ResourceHelper.getStringValue(R.string.uploading_status));
        uploadingStatusText.setEmojiconSize(ResourceHelper.getDimensionValue(R.dimen.dp_16));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        uploadingStatusText.setLayoutParams(layoutParams);
        this.uploadingStatusView.addView(uploadingStatusText);
        addView(this.uploadingStatusView);
        return this.uploadingStatusView;
    }

    /**
     * Must run before onClick or bindLocation, because both read messageData. The countdown and
     * the thumbnail are both derived from the message stored on the first line.
     */
    public void bindMessage(MessageData messageData, FormattedReply formattedReply)
    {
        this.messageData = messageData;
        setMessageData(formattedReply);
        updateCountdown();
        loadThumbnail();
    }

    private void setMessageData(FormattedBaseMessage message)
    {
        chatMessageView.reset();
        // TextUtils.isEmpty takes a CharSequence, so a null or zero-length formatted reply hides
        // the text view.
        if (!TextUtils.isEmpty(message))
        {
            chatMessageView.setText(message);
            chatMessageView.setVisibility(VISIBLE);
        }
        else
        {
            chatMessageView.setVisibility(GONE);
        }

        // The location is bound on every call, whether or not the text is empty.
        bindLocation();
    }

    private void setProgressVisible(boolean visible)
    {
        this.progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    private void showTimer()
    {
        this.timerView.setVisibility(VISIBLE);
        spotlightIcon.setVisibility(VISIBLE);
        // This cast relies on the background set in the constructor.
        AnimationDrawable animationDrawable = (AnimationDrawable) spotlightIcon.getBackground();
        animationDrawable.start();
    }

    private void hideTimer()
    {
        this.timerView.setVisibility(GONE);
        spotlightIcon.setVisibility(GONE);
        AnimationDrawable animationDrawable = (AnimationDrawable) spotlightIcon.getBackground();
        animationDrawable.stop();
    }

    /**
     * Recreates the countdown that onDetachedFromWindow cancelled, computing the remaining time
     * from the current clock. The step is skipped until the first bind has stored a message.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (this.messageData != null)
        {
            updateCountdown();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (this.countDownTimer != null)
        {
            // Cancelling stops further onTick and onFinish calls from updating views while the
            // view is detached.
            this.countDownTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Hidden or already-expired spotlights only hide the timer. Otherwise a new timer runs from
     * now until the expiry and ticks once per second.
     */
    private void updateCountdown()
    {
        final ReactionExpiry expiry = this.messageData.getSpotlight();

        if (this.countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        if (this.messageData.isHidden() || DateUtils.isInPast(expiry.getExpiryTimestamp()))
        {
            hideTimer();
        }
        else
        {
            // The expiry timestamp is in seconds, so multiplying by 1000L gives milliseconds in
            // long arithmetic. For example, an expiry of 1,000,100 s at a clock of 1,000,000,000
            // ms gives 100,000 ms, which is about 100 ticks.
            this.countDownTimer = new CountDownTimer((expiry.getExpiryTimestamp() * 1000L) - System.currentTimeMillis(), 1000)
            {

                @Override
                public void onTick(long millisUntilFinished)
                {
                    // The label is recomputed from the expiry timestamp rather than from
                    // millisUntilFinished.
                    remainingTimeText.setText(DateUtils.formatTimeUntil(expiry.getExpiryTimestamp()));
                }

                @Override
                public void onFinish()
                {
                    hideTimer();
                }

            };
            this.countDownTimer.start();
            // Shows the timer row and starts the icon animation after the timer has started.
            showTimer();
        }
    }

    /**
     * Resets the play icon, isVideo and videoUrl, then walks the attachments in order. Each image
     * or video attachment overwrites the image and the flags, so the last one of those types wins,
     * and other content types are skipped. The image view is not cleared up front, so with no
     * matching attachment it keeps its earlier bitmap.
     */
    private void loadThumbnail()
    {
        ArrayList<String> attachments = this.messageData.getAttachments();
        this.playIcon.setVisibility(GONE);
        this.isVideo = false;
        this.videoUrl = "";
        for (String attachment : attachments)
        {
            IncludedEntityData entityData = CachedEntityGetter.getInstance().getIncludedEntity(attachment);
            if (entityData == null)
            {
                // Ends the whole loop rather than skipping this attachment, so later attachments
                // are never examined and earlier results stay.
                break;
            }
            IncludedEntityData.ContentType type = entityData.getContentType();
            if (type.isVideoType())
            {
                VideoContent videoData = (VideoContent) entityData.getEntity();

                if (this.messageData.isHidden())
                {
                    // Decodes synchronously at sample size 1, meaning no downscaling; if the
                    // decode returns null, the previous bitmap is left in place.
                    Bitmap bitmap = BitmapUtils.decodeFileWithSample(videoData.getImageUrl(), 1);
                    if (bitmap != null)
                    {
                        this.imageView.setImageBitmap(bitmap);
                    }
                }
                else
                {
                    if (!TextUtils.isEmpty(videoData.getImageUrl()))
                    {
                        // Unlike the image branch, this call also passes playIcon to ImageUtil.
                        ImageUtil.loadImage(videoData.getImageUrl(), this.imageView, this.progressBar, playIcon);
                    }
                    else
                    {
                        this.imageView.setImageBitmap(null);
                    }
                }
                this.isVideo = true;
                this.videoUrl = videoData.getVideoUrl();
            }
            else if (type.isImageType())
            {
                // Clears the play icon and the bitmap that an earlier video attachment in the loop
                // may have set.
                this.playIcon.setVisibility(GONE);
                this.imageView.setImageBitmap(null);
                ImageContent image = (ImageContent) entityData.getEntity();
                if (this.messageData.isHidden())
                {
                    Bitmap bitmap = BitmapUtils.decodeFileWithSample(image.getImageUrl(), 1);
                    if (bitmap != null)
                    {
                        this.imageView.setImageBitmap(bitmap);
                    }
                }
                else
                {
                    if (!TextUtils.isEmpty(image.getImageUrl()))
                    {
                        ImageUtil.loadImage(image.getImageUrl(), this.imageView, this.progressBar);
                    }
                    else
                    {
                        this.imageView.setImageBitmap(null);
                    }
                }
                this.isVideo = false;
                // This stores the image URL, but onClick ignores it because isVideo is false.
                this.videoUrl = image.getImageUrl();
            }
        }
    }

    /**
     * Only reacts to this view's own id, and ignores taps when there is no listener or the message
     * is hidden. A video is downloaded on AppGlobals.taskExecutor and the listener is called on
     * completion; an image calls the listener at once. In both cases, expired or not, the listener
     * receives AppGlobals.stateLoaded.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.spotlight_content_view:
                // Captured once as a final local, so the download callbacks use the listener that
                // was present at tap time.
                final SpotlightMessageInteractionListener interactionListener = getListener();
                if (interactionListener == null || messageData.isHidden())
                {
                    break;
                }
                if (isVideo)
                {
                    DownloadVideo downloadVideo = new DownloadVideo(this.videoUrl, new DownloadVideo.DownloadListener()
                    {
                        @Override
                        public void onDownloadStarted()
                        {
                            // View changes are posted to the current activity's UI thread, because
                            // Android views must be changed there.
                            MyApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setProgressVisible(true);
                                    playIcon.setVisibility(GONE);
                                }
                            });

                        }

                        @Override
                        public void onDownloadComplete()
                        {
                            setProgressVisible(false);
                            playIcon.setVisibility(VISIBLE);
                            final ReactionExpiry reactionExpiry = messageData.getSpotlight();
                            final boolean isInPast = DateUtils.isInPast(reactionExpiry.getExpiryTimestamp());
                            if (isInPast)
                            {
                                interactionListener.onReactionSelected(messageData.getMessageId(), AppGlobals.stateLoaded);
                            }
                            else
                            {
                                interactionListener.onReactionSelected(messageData.getMessageId(), AppGlobals.stateLoaded);
                            }
                        }

                        @Override
                        public void onDownloadProgress(int progress)
                        {

                        }
                    });
                    downloadVideo.executeOnExecutor(AppGlobals.taskExecutor);
                }
                else
                {
                    final ReactionExpiry reactionExpiry = messageData.getSpotlight();
                    final boolean isInPast = DateUtils.isInPast(reactionExpiry.getExpiryTimestamp());
                    if (isInPast)
                    {
                        interactionListener.onReactionSelected(messageData.getMessageId(), AppGlobals.stateLoaded);
                    }
                    else
                    {
                        interactionListener.onReactionSelected(messageData.getMessageId(), AppGlobals.stateLoaded);
                    }
                }
                break;
        }
    }

    /**
     * A location id whose entity is not cached hides the location like no id. A cached entity
     * must be a Place; the cast is made without checks.
     */
    public void bindLocation()
    {
        // The place id is resolved in the cache here and again on the next statement.
        if (!TextUtils.isEmpty(messageData.getTaggedPlace())
                && CachedEntityGetter.getInstance().getIncludedEntity(messageData.getTaggedPlace()) != null)
        {
            final Place place = (Place) CachedEntityGetter.getInstance()
                    .getIncludedEntity(messageData.getTaggedPlace()).getEntity();
            locationText.setText(place.getFormattedAddress());
            locationText.setVisibility(VISIBLE);
            // Without a URL the click listener is removed, so a listener from an earlier bind
            // cannot fire for this place.
            if (!TextUtils.isEmpty(place.getUrl()))
            {
                locationText.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SpotlightMessageInteractionListener interactionListener = getListener();
                        if (interactionListener != null)
                        {
                            // Reports the place URL and passes empty strings for the other two
                            // arguments.
                            interactionListener.onLinkTracked(place.getUrl(), "", "");
                        }
                    }
                });
                ToolbarHelper.expandTouchArea(locationText, 20);
            }
            else
            {
                locationText.setOnClickListener(null);
            }
        }
        else
        {
            locationText.setVisibility(GONE);
        }
    }


    /**
     * Adds onReactionSelected, which is called with the message id and a state, to the base
     * message listener.
     */
    public interface SpotlightMessageInteractionListener extends BaseMessageView.MessageInteractionListener
    {
        public void onReactionSelected(long messageId, int state);
    }
}
