/*
 * Shows a full-screen backdrop with a bottom sheet of actions for one feed post, and passes the
 * chosen action to a weakly held FeedOptionsListener. setData stores the message and decides which
 * rows are visible, using the cached conversation for that post and the current user.
 * setAnimatorListenerAdapter has to run before show or hide, because it is what builds both
 * animator sets. Row clicks land in onClick, which calls the listener, hides the sheet and logs an
 * analytics event that uses this view as its source. A share click goes through ShareClickListener
 * and comes back through onShareStarted and onShareFinished, and a touch that reaches the backdrop
 * itself hides the sheet.
 */
package com.talronix.pepoandroid.customview.toolcomponents;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.customview.trackable.TrackableFrameLayout;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.analytics.events.SourceEvent;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Implementing SourceEvent.SourceData lets the track overrides at the bottom pass this view as the
 * analytics source.
 */
public class FeedOptionsView extends TrackableFrameLayout implements View.OnClickListener, View.OnTouchListener
        , ShareClickListener.ShareProgressListener, SourceEvent.SourceData{

    /**
     * getContentId and getSourceId dereference this without a null check, so it must be set before
     * a hide-post or hide-channel click or any tracking; getSource alone tolerates null.
     */
    BaseContentData contentData;

    /**
     * Show fades the backdrop in and then slides the sheet up; hide slides first and then fades.
     * Either way the sequence takes 100 + 250 = 350 ms.
     */
    private static int fadeDurationMs = 100;
    private static int slideDurationMs = 250;
    private ShareClickListener shareClickListener = new ShareClickListener();
    /**
     * Stays an empty string until setSourcePosition is called, so events tracked before that carry
     * an empty position.
     */
    private String sourcePosition = "";
    /**
     * Nothing in this class reads or changes this flag; it is only stored for callers through
     * isAdded and setAdded.
     */
    private boolean added;

    public FeedOptionsView(Context context) {
        super(context);
        initViews();
    }

    public void setContentData(BaseContentData contentData) {
        this.contentData = contentData;
    }

    public BaseContentData getContentData() {
        return contentData;
    }

    public String getContentId() {
        return contentData.getId();
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public interface FeedOptionsListener {
        void onHeadingClicked(int channelId);

        void onReportClicked(long messageId, int conversationId);

        void onHidePost(String contentId, long hiddenMessageId, int postChannelId);

        void onHideChannel(String contentId, long hiddenMessageId, long postChannelId);

        void onMoreOptionsClicked(long messageId, int conversationId);

        void onEditPostClicked(long feedPostId, int conversationId);
    }

    /**
     * Holding the listener weakly means this view does not keep it alive; once it has been
     * collected, or if it was never set, getListener returns null and onClick ignores every row.
     */
    private WeakReference<FeedOptionsListener> listenerRef;

    public void setListener(FeedOptionsListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public FeedOptionsListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    private LinearLayout optionsLayout;
    protected TextView headingView;
    protected TextView shareView;
    protected TextView hidePostView;
    protected TextView hideChannelView;
    private TextView visibilityView;
    protected TextView reportView;
    protected TextView moreOptionsView;
    protected TextView editPostView;

    /**
     * The sheet is inflated with no parent, so its layout params are set by hand. BOTTOM gravity
     * pins it to the overlay's lower edge. The share row goes through shareClickListener instead of this
     * class, and shareClickListener reports back through the ShareProgressListener callbacks.
     */
    private void initViews() {
        setBackgroundColor(ResourceHelper.getColorValue(R.color.black_80o));
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        optionsLayout = (LinearLayout) inflate(getContext(), R.layout.feed_options_view, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        optionsLayout.setLayoutParams(lp);
        addView(optionsLayout);
        headingView = (TextView) optionsLayout.findViewById(R.id.options_heading);
        shareView = (TextView) optionsLayout.findViewById(R.id.options_share_via);
        hidePostView = (TextView) optionsLayout.findViewById(R.id.options_hide_post);
        hideChannelView = (TextView) optionsLayout.findViewById(R.id.options_hide_channel);
        visibilityView = (TextView) optionsLayout.findViewById(R.id.options_visibility);
        reportView = (TextView) optionsLayout.findViewById(R.id.options_report);
        editPostView = (TextView) optionsLayout.findViewById(R.id.options_edit_post);
        moreOptionsView = (TextView) optionsLayout.findViewById(R.id.options_more_options);
        headingView.setOnClickListener(this);
        shareClickListener.setListener(this);
        shareView.setOnClickListener(shareClickListener);
        hidePostView.setOnClickListener(this);
        hideChannelView.setOnClickListener(this);
        visibilityView.setOnClickListener(this);
        reportView.setOnClickListener(this);
        editPostView.setOnClickListener(this);
        moreOptionsView.setOnClickListener(this);
        setOnTouchListener(this);
    }

    /**
     * Kept weakly for the same reason as listenerRef; it is read only while the animator sets are
     * being built.
     */
    private WeakReference<AnimatorListenerAdapter> animatorListenerRef;

    /**
     * Both sets are rebuilt on every call, so a later call replaces the old sets and their
     * listener rather than adding a second listener.
     */
    public void setAnimatorListenerAdapter(AnimatorListenerAdapter animatorListener) {
        animatorListenerRef = new WeakReference<>(animatorListener);
        buildShowAnimator();
        buildHideAnimator();
    }

    private AnimatorSet showAnimator, hideAnimator;

    void buildShowAnimator() {
        showAnimator = new AnimatorSet();
        // With a single value the animator runs from the view's current alpha to 1, so the fade
        // starts wherever a previous hide left the alpha.
        ObjectAnimator showOverlay = ObjectAnimator.ofFloat(this, "alpha", 1);
        showOverlay.setDuration(fadeDurationMs);
        showOverlay.setRepeatCount(0);

        // Ends at 0, the sheet's resting place; the starting offset is the one set by show just
        // before the set starts.
        ObjectAnimator showOptionsLayout = ObjectAnimator.ofFloat(optionsLayout, "translationY", 0);
        showOptionsLayout.setDuration(slideDurationMs);
        showOptionsLayout.setRepeatCount(0);

        // If the adapter has already been collected, the set runs with no callbacks and the caller
        // is not told when it ends.
        AnimatorListenerAdapter current = animatorListenerRef.get();
        if (current != null)
            showAnimator.addListener(current);
        // The fade runs during 0–100 ms and the slide during 100–350 ms, so the backdrop is fully
        // shown before the sheet moves.
        showAnimator.play(showOptionsLayout).after(showOverlay);
    }

    void buildHideAnimator() {
        hideAnimator = new AnimatorSet();
        ObjectAnimator hideOverlay = ObjectAnimator.ofFloat(this, "alpha", 0);
        hideOverlay.setDuration(fadeDurationMs);
        hideOverlay.setRepeatCount(0);

        // Pushes the sheet down by the same dp_300 offset that show starts from, so both
        // directions cover the same distance.
        ObjectAnimator hideOptionsLayout = ObjectAnimator.ofFloat(optionsLayout, "translationY", ResourceHelper.getDimensionValue(R.dimen.dp_300));
        hideOptionsLayout.setDuration(slideDurationMs);
        hideOptionsLayout.setRepeatCount(0);

        AnimatorListenerAdapter current = animatorListenerRef.get();
        if (current != null)
            hideAnimator.addListener(current);
        // This is the reverse of the show order: the sheet slides out during 0–250 ms and the
        // backdrop fades during 250–350 ms.
        hideAnimator.play(hideOverlay).after(hideOptionsLayout);
    }

    public void show() {
        // The offset is reset on every show, because the previous show left the sheet at 0 and it
        // would otherwise appear without sliding in.
        optionsLayout.setTranslationY(ResourceHelper.getDimensionValue(R.dimen.dp_300));
        showAnimator.start();
    }

    public void hide() {
        hideAnimator.start();
    }

    /**
     * Returning true consumes the touch. Removing the listener stops further touches during the
     * hide animation from starting hideAnimator again.
     */
    public boolean onTouch(View v, MotionEvent event) {
        hide();
        setOnTouchListener(null);
        return true;
    }

    private BaseMessageData feedPost;

    /**
     * feedPost is assigned first because every update method below reads it. The message id goes
     * in shareView's tag for shareClickListener's click handling.
     */
    public void setData(BaseMessageData feedPost) {
        this.feedPost = feedPost;
        shareView.setTag(feedPost.getMessageId());
        updateHeading();
        updateVisibility();
        updateReportVisibility();
        updateEditPostVisibility();
    }

    /**
     * A conversation that is missing from the cache counts as not private, so the row is shown
     * only for a cached private conversation.
     */
    private void updateVisibility(){
        int channelId = feedPost.getConversationId();
        ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(channelId);
        boolean isPrivate = conversationData != null && conversationData.isPrivate();
        visibilityView.setVisibility(isPrivate? VISIBLE: GONE);
    }

    /**
     * The heading needs the cached conversation for its title; without one the row is hidden,
     * which also keeps onHeadingClicked from being reachable.
     */
    private void updateHeading() {
        int channelId = feedPost.getConversationId();
        ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(channelId);
        if (conversationData != null) {
            String title = conversationData.getTitle();
            // Using Locale.US keeps the format pass independent of the device locale; the title is
            // inserted as a plain string argument.
            String headingText = String.format(Locale.US, ResourceHelper.getStringValue(R.string.go_to_x), title);
            // trailing spaces leave room for the arrow icon placed on the last character
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(headingText + "   ");
            Drawable dr = ResourceHelper.getDrawableValue(R.drawable.arrow);
            dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
            // The span covers only the final space. For example, a 10-character formatted heading
            // becomes 13 characters, and the arrow replaces the one at index 12.
            stringBuilder.setSpan(new ImageSpan(dr, ImageSpan.ALIGN_BASELINE), stringBuilder.length() - 1, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            headingView.setText(stringBuilder);
            headingView.setVisibility(VISIBLE);
        } else {
            headingView.setVisibility(GONE);
        }
    }

    private void updateReportVisibility() {
        // The sender id is compared with the current user's id; AppGlobals.currentUser must be set
        // before setData runs. Users cannot report their own posts.
        boolean isPostedByCurrentUser = feedPost.getSenderId() == AppGlobals.currentUser.getUserId();
        reportView.setVisibility(isPostedByCurrentUser ? GONE : VISIBLE);
    }

    private void updateEditPostVisibility() {
        int channelId = feedPost.getConversationId();
        ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(channelId);
        if (conversationData != null) {
            boolean isSecret = conversationData.isSecret();
            boolean hasSpotLight = feedPost.hasSpotlight();
            boolean isHiddenFromCoHost = feedPost.isHiddenFromCoHost();
            boolean isPostedByCurrentUser = feedPost.getSenderId() == AppGlobals.currentUser.getUserId();
            // The edit row appears only when all four checks pass: a non-secret conversation, no
            // spotlight, not hidden from co-host, and the post belongs to the current user.
            boolean showEditPostView = !isSecret && !hasSpotLight && !isHiddenFromCoHost && isPostedByCurrentUser;
            editPostView.setVisibility(showEditPostView ? VISIBLE : GONE);
        } else {
            editPostView.setVisibility(GONE);
        }
    }

    /**
     * Every case except visibility calls the listener first, then hide, then track. If the
     * listener is gone, no row does anything, including the visibility dialog.
     */
    public void onClick(View v) {
        FeedOptionsListener listener = getListener();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.options_heading:
                    listener.onHeadingClicked(feedPost.getConversationId());
                    hide();
                    // Heading and hide-channel clicks record the conversation as the action data,
                    // while hide-post, report, more-options and share record the post itself.
                    track("item_clicked", feedPost.getConversationData());
                    break;
                case R.id.options_edit_post:
                    listener.onEditPostClicked(feedPost.getMessageId(), feedPost.getConversationId());
                    hide();
                    break;
                case R.id.options_hide_post:
                    // The content id comes from contentData, so this case needs setContentData to
                    // have been called.
                    listener.onHidePost(getContentId(), feedPost.getMessageId(), feedPost.getConversationId());
                    hide();
                    track("hide", feedPost);
                    break;
                case R.id.options_hide_channel:
                    listener.onHideChannel(getContentId(), feedPost.getMessageId(), feedPost.getConversationId());
                    hide();
                    track("hide", feedPost.getConversationData());
                    break;
                case R.id.options_visibility:
                    // This row does not involve the listener: it hides the sheet and opens an
                    // explanatory dialog.
                    hide();
                    SpannableString visibilityText = new SpannableString(ResourceHelper.getStringValue(R.string.who_can_see_this_text));
                    String privateText = ResourceHelper.getStringValue(R.string.private_text_small_case);
                    String membersText = ResourceHelper.getStringValue(R.string.members_text_small_case);
                    // Both words are found case-insensitively in the dialog text, so the emphasis
                    // spans line up with them whatever their casing.
                    int privateTextIndex = org.apache.commons.lang3.StringUtils.indexOfIgnoreCase(visibilityText, privateText);
                    int membersTextIndex = org.apache.commons.lang3.StringUtils.indexOfIgnoreCase(visibilityText, membersText);
                    Typeface typeface = TypefaceLoader.getTypeface(MyApplication.getInstance().getApplicationContext(), "fonts/SourceSansPro-Semibold.ttf");
                    // Each range gets new span instances, because setting a span object that is
                    // already attached to a Spannable moves it instead of duplicating it.
                    visibilityText.setSpan(new CustomTypefaceSpan("", typeface),
                            privateTextIndex, privateTextIndex + privateText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    visibilityText.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)),
                            privateTextIndex, privateTextIndex + privateText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    visibilityText.setSpan(new CustomTypefaceSpan("", typeface),
                            membersTextIndex, membersTextIndex + membersText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    visibilityText.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)),
                            membersTextIndex, membersTextIndex + membersText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    DialogHelper.showCenterOkayDialog(getContext(), visibilityText, ResourceHelper.getStringValue(R.string.Ok_camel_case));
                    break;
                case R.id.options_report:
                    listener.onReportClicked(feedPost.getMessageId(), feedPost.getConversationId());
                    hide();
                    // This overload also passes a view id that names the menu row that produced
                    // the event.
                    track("report", feedPost, "feed_menu_report");
                    break;
                case R.id.options_more_options:
                    listener.onMoreOptionsClicked(feedPost.getMessageId(), feedPost.getConversationId());
                    hide();
                    track("more_options", feedPost, "feed_menu_more_options");
                    break;
            }
        }
    }

    /**
     * Tracking runs as soon as sharing begins, while the sheet stays open until onShareFinished
     * hides it.
     */
    @Override
    public void onShareStarted() {
        track("share", feedPost, "feed_menu_msg_share");
    }

    @Override
    public void onShareFinished() {
        hide();
    }

    @Override
    public String getSource() {
        // Returns an empty string when no content data is set, so the source field is never null.
        BaseContentData baseContentData = getContentData();
        return baseContentData != null ? baseContentData.getSubKind().toString() : "";
    }

    @Override
    public String getSourceId() {
        return getContentId();
    }

    public void setSourcePosition(int sourcePosition) {
        this.sourcePosition = String.valueOf(sourcePosition);
    }

    @Override
    public String getSourcePosition() {
        return sourcePosition;
    }

    @Override
    public String getSourceViewId() {
        return "feed_menu";
    }

    /**
     * Events from this view carry no extra source data.
     */
    @Override
    public String getSourceExtraData() {
        return null;
    }

    @Override
    public void track(String eventName, ActionEvent.ActionData actionData, String viewId) {
        // This view's source fields are attached before the event is sent, so every event from the
        // sheet names the feed menu as its source.
        setSourceParams(this);
        super.track(eventName, actionData, viewId);
    }

    @Override
    public void track(String eventName, ActionEvent.ActionData actionData) {
        setSourceParams(this);
        super.track(eventName, actionData);
    }
}
