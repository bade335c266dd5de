/*
 * Abstract base for a feed card view that shows a heading and sub-heading, holds the bound
 * content, and reports itself as the tracking source for that content. bind stores the content and
 * its ids, then registers the view as source data, so getSource and getSourceId answer from
 * whatever was bound last. Subclasses supply the text views and data and may add an end divider
 * and a progress overlay; the overlay must be added before showProgress or hideProgress run. Link
 * taps in formatted headings come back through onGoTo and go on to the message listener as
 * tracking events, and both listeners are held weakly.
 */
package com.talronix.pepoandroid.customview.feed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.trackable.TrackableRelativeLayout;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.analytics.events.SourceEvent;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseDataWithPayload;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.FormattedContentBase;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class FeedContentView extends TrackableRelativeLayout implements SourceEvent.SourceData, FormattedBaseDataWithPayload.GoToListener {

    /**
     * Both listeners are held through WeakReference, so the view does not keep them alive; the
     * getters return null if none was set or if the referent has been collected, and callers must
     * check.
     */
    private WeakReference<FeedMessageInteractionListener> feedMessageListenerRef;
    private WeakReference<FeedFragmentInteractionListener> feedFragmentListenerRef;
    private FrameLayout progressBar;
    private String contentId;
    private AnimationDrawable animDrawable;
    private BaseContentData contentData;
    private String entityId;
    private View feedEndDividerView;
    private int sourcePosition;
    private JSONObject basicTrackingParams = new JSONObject();

    public FrameLayout getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(FrameLayout progressBar) {
        this.progressBar = progressBar;
    }

    public AnimationDrawable getAnimDrawable() {
        return animDrawable;
    }

    public void setAnimDrawable(AnimationDrawable animDrawable) {
        this.animDrawable = animDrawable;
    }

    public FeedContentView(Context context) {
        super(context);
        setBackgroundColor(ResourceHelper.getColorValue(R.color.white));
    }

    /**
     * heading must not be null when the subclass returns a text view, because its length is read
     * before anything else. An empty builder hides the view, and any other text shows it.
     */
    public void setHeading(SpannableStringBuilder heading) {
        TextView tvHeading = getHeadingTextView();
        if (null != tvHeading) {
            if (heading.length() < 1) {
                tvHeading.setVisibility(View.GONE);
            } else {
                tvHeading.setVisibility(View.VISIBLE);
                // A link movement method is needed so that clickable spans in the text react to
                // taps.
                tvHeading.setMovementMethod(LinkMovementMethod.getInstance());
                // Only formatted content is wired up. It gets this view as listener, so its links
                // call onGoTo, and it gets the tracker's screen and source params plus a source
                // label that tells heading links from sub-heading links.
                if (heading instanceof FormattedContentBase) {
                    FormattedContentBase feedHeading = (FormattedContentBase)heading;
                    feedHeading.setListener(this);
                    feedHeading.getLinkTracker().setScreenParams(getTrackerAdapter().getScreenParams());
                    feedHeading.getLinkTracker().setSourceParams(getTrackerAdapter().getSourceParams());
                    feedHeading.setSource("feed_heading");
                }
                tvHeading.setText(heading);

            }
        }
    }

    /**
     * Same rules as setHeading, but for the sub-heading view and with the "feed_subheading" source
     * label.
     */
    public void setSubHeading(SpannableStringBuilder subHeading) {
        TextView tvSubHeading = getSubHeadingTextView();
        if (null != tvSubHeading) {
            if (subHeading.length() < 1) {
                tvSubHeading.setVisibility(View.GONE);
            } else {
                tvSubHeading.setVisibility(View.VISIBLE);
                tvSubHeading.setMovementMethod(LinkMovementMethod.getInstance());
                if (subHeading instanceof FormattedContentBase) {
                    FormattedContentBase feedSubHeading = (FormattedContentBase)subHeading;
                    feedSubHeading.setListener(this);
                    feedSubHeading.getLinkTracker().setScreenParams(getTrackerAdapter().getScreenParams());
                    feedSubHeading.getLinkTracker().setSourceParams(getTrackerAdapter().getSourceParams());
                    feedSubHeading.setSource("feed_subheading");
                }
                tvSubHeading.setText(subHeading);
            }
        }
    }

    protected abstract TextView getHeadingTextView();

    protected abstract TextView getSubHeadingTextView();

    /**
     * With null content, contentData becomes null but entityId and contentId keep their previous
     * values. contentData is assigned before applySourceParams runs, so the source getters already
     * see the new content; contentProvider is not read here.
     */
    public void bind(BaseContentData baseContentData, MessageContentProvider contentProvider) {
        contentData = baseContentData;
        if ( baseContentData != null ) {
            setEntityId(baseContentData.getEntityId());
            setContentId(baseContentData.getId());
        }
        applySourceParams();
    }

    public abstract void bindData(Object baseData);

    public abstract void resetView();

    public BaseContentData getContentData() {
        return contentData;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    protected abstract BaseData getData();

    /**
     * Returns null by default; subclasses override it to supply data for restoring view state.
     */
    public Object getViewStateRestoreData() {
        return null;
    }

    public void setFeedMessageInteractionListener(FeedMessageInteractionListener feedMessageListenerRef) {
        this.feedMessageListenerRef = new WeakReference<>(feedMessageListenerRef);
    }

    protected FeedMessageInteractionListener getFeedMessageInteractionListener() {
        if (null != this.feedMessageListenerRef) {
            return this.feedMessageListenerRef.get();
        } else {
            return null;
        }
    }

    protected FeedFragmentInteractionListener getFeedFragmentInteractionListener() {
        if (null != this.feedFragmentListenerRef) {
            return this.feedFragmentListenerRef.get();
        } else {
            return null;
        }
    }

    public void setFeedFragmentInteractionListener(FeedFragmentInteractionListener feedFragmentListenerRef) {
        this.feedFragmentListenerRef = new WeakReference<>(feedFragmentListenerRef);
    }

    /**
     * Forwards the link payload unchanged as a tracking event. If no message listener is set, or
     * it has been collected, the payload is dropped.
     */
    @Override
    public void onGoTo(JSONObject payload) {
        FeedMessageInteractionListener messageInteractionListener = getFeedMessageInteractionListener();
        if (null != messageInteractionListener) {
            messageInteractionListener.onTrackingEvent(payload);
        }
    }

    /**
     * Callbacks a card sends to the screen that hosts the feed messages, such as item actions,
     * media and progress changes, and tracking events.
     */
    public interface FeedMessageInteractionListener {
        public void onAddPeopleClicked(final int viewTopBorder, final int viewBottomBorder);
        public void onActionPerformed(final int conversationId, final long messageId
                , final MessageData messageData, int oldCardHeight, final int position);
        public void onItemHidden(long chatId);
        public void onProgressUpdated(long conversationId, long messageId, int position);
        public void onMediaStateChanged(long conversationId, long messageId, int position, boolean openChat);
        public void onCommentPosted(long chatId, long messageId, String currentReaction);
        public void onActionSelected(MessageData messageData);
        public void onActionSelectedAt(MessageData messageData, int position);
        public void onLinkTracked(String kind, String entityId, String eventAction);
        public void onContentActionSelected(BaseContentData baseContentData, MessageData messageData);
        public void onRefreshStateChanged(boolean isDisplayingRefreshingState);
        public void onTrackingEvent(JSONObject jsonObject);
        public void onIndexChanged(int userId);
        public void onRangeChanged(long conversationId, long messageId);
        public void onTagSelected(String tag);
    }

    /**
     * Callbacks to the feed fragment, for example whether an item may be shown and what happens
     * when an item is acted on, dismissed, selected or opened as a link.
     */
    public interface FeedFragmentInteractionListener {
        public boolean canShowFeedItem(long messageId);
        public void onFeedActionTaken(BaseContentData contentData, BaseMessageData baseMessageData);
        public void onFeedItemDismissed(long messageId);
        public void onFeedItemSelected(long messageId);
        public void onFeedLinkOpened(String link);
    }

    public View getFeedEndDividerView() {
        return this.feedEndDividerView;
    }

    public void setFeedEndDividerView(View view ) {
        this.feedEndDividerView = view;
    }

    /**
     * The divider spans the full width and has a fixed dimension-resource height. The BELOW rule
     * places it under the view with belowViewId, so that view must be a child of this
     * RelativeLayout. Each call adds another view, and only the last one is kept as the end
     * divider.
     */
    protected void addEndDivider(int belowViewId) {
        View footerDividerView = new View(getContext());
        LayoutParams footerDividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                ResourceHelper.getDimensionValue(R.dimen.dp_10));
        footerDividerView.setBackgroundColor(ResourceHelper.getColorValue(R.color.color_d3eff2));
        footerDividerLayoutParams.addRule(BELOW, belowViewId);
        footerDividerView.setLayoutParams(footerDividerLayoutParams);
        addView(footerDividerView);
        setFeedEndDividerView(footerDividerView);
    }

    /**
     * Builds a full-size, mostly opaque white overlay, hidden at first, with a centred loader
     * image. Its background is cast to AnimationDrawable, so app_progress_loader must be an
     * animation drawable, or the cast throws. It stores the overlay and animation for showProgress
     * and hideProgress.
     */
    protected void addProgressOverlay() {
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(R.id.load_progress);
        RelativeLayout.LayoutParams progressBarLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        frameLayout.setLayoutParams(progressBarLayoutParams);
        frameLayout.setBackgroundColor(ResourceHelper.getColorValue(R.color.trans_white_90));
        frameLayout.setVisibility(View.GONE);

        ImageView imgLoading = new ImageView(getContext());
        imgLoading.setId(R.id.fetching_chats_loader);
        imgLoading.setBackground(ResourceHelper.getDrawableValue(R.drawable.app_progress_loader));
        FrameLayout.LayoutParams imgLoadingLayoutParams = new FrameLayout.LayoutParams(
                ResourceHelper.getDimensionValue(R.dimen.dp_30),
                ResourceHelper.getDimensionValue(R.dimen.dp_30)
        );
        imgLoadingLayoutParams.gravity = Gravity.CENTER;
        imgLoading.setLayoutParams(imgLoadingLayoutParams);
        AnimationDrawable loadingImgAnimationDrawable = (AnimationDrawable) imgLoading.getBackground();

        frameLayout.addView(imgLoading);
        addView(frameLayout);
        setProgressBar(frameLayout);
        setAnimDrawable(loadingImgAnimationDrawable);
    }

    /**
     * Requires addProgressOverlay to have run, or getProgressBar returns null and this throws. The
     * overlay gets new layout params with the view's current height so it covers the card as laid
     * out now; if called before layout, getHeight is 0 and the overlay has zero height.
     */
    public void showProgress() {
        FrameLayout progressBar = getProgressBar();
        RelativeLayout.LayoutParams progressBarLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getHeight());
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setVisibility(View.VISIBLE);
        AnimationDrawable animDrawable = getAnimDrawable();
        if (null != animDrawable) {
            animDrawable.start();
        }
    }

    /**
     * Like showProgress, this needs the overlay to exist. Stopping the animation keeps the frame
     * loop from running while the overlay is hidden.
     */
    public void hideProgress() {
        getProgressBar().setVisibility(View.GONE);
        AnimationDrawable animDrawable = getAnimDrawable();
        if (null != animDrawable) {
            animDrawable.stop();
        }
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return this.contentId;
    }

    /**
     * This returns null until content is bound. After that, getSubKind() must not be null.
     */
    @Override
    public String getSource() {
        if (null == getContentData()) {
            return null;
        }
        return getContentData().getSubKind().toString();
    }

    @Override
    public String getSourceId() {
        if (null == getContentData()) {
            return null;
        }
        return getContentData().getId();
    }

    @Override
    public String getSourceViewId() {
        return "feed_content_item";
    }

    @Override
    public String getSourceExtraData() {
        return null;
    }

    public void setBasicTrackingParams(JSONObject basicTrackingParams) {
        this.basicTrackingParams = basicTrackingParams;
    }

    /**
     * Hands this view, as SourceEvent.SourceData, to the inherited setSourceParams, so tracking
     * reads source, id, view id and position from the getters below.
     */
    protected void applySourceParams(){
        setSourceParams(this);
    }

    public Object getRestoreStateData() {
        return null;
    }

    @Override
    public String getSourcePosition() {
        // Returns "0" until setSourcePosition is called, because the int field defaults to zero.
        return String.valueOf(this.sourcePosition);
    }

    public void setSourcePosition(int position) {
        this.sourcePosition = position;
    }
}
