/*
 * Builds a feed item that shows one message, with a header, an author row, the message body, tags,
 * a reaction strip, reaction and reply counts, and replies. The constructor builds every child
 * once and stacks them with RelativeLayout BELOW rules, and a subclass supplies the body view. The
 * bind method stores the content provider, and bindData then loads the message from
 * CachedEntityGetter and fills each child, registering this view as their listener. Callbacks from
 * the children are passed on to the feed message or feed fragment interaction listener and are
 * dropped when that listener is null. The resetView method detaches the children so the view can
 * be bound again.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.EditTag.TagLayout;
import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.customview.messageview.RepliesView;
import com.talronix.pepoandroid.customview.messageview.ReactionsRepliesCountView;
import com.talronix.pepoandroid.customview.messageview.SpotlightMessageView;
import com.talronix.pepoandroid.customview.reactions.MessageReactionsView;
import com.talronix.pepoandroid.customview.reactions.ReactionsGridView;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.helpers.listeners.UserListenerRegistry;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.MessageExtendedData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.feed.ActivityData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;
import com.talronix.production.R;

import java.util.ArrayList;

//ActivityView is messageView with avatar, name, usertype, timestamp, drop down menu and a rection and reply summary
public abstract class FeedMessageActivityView extends FeedContentView implements View.OnClickListener, ReactionsGridView.ReactionGridListener, ReactionsRepliesCountView.OnReactionsCountClickListener, RepliesView.RepliesListener, SpotlightMessageView.SpotlightMessageInteractionListener, FormattedBaseMessage.MessageListener {

    /**
     * Inner RelativeLayout that holds every child below the inflated top layout. It is created by
     * createContainerView and added in initViews.
     */
    private RelativeLayout containerView;
    private MessageTopView topView;
    private MessageAuthorView authorView;
    private BaseFeedMessageView baseFeedMessageView;
    private ReactionsRepliesCountView reactionsRepliesCountView;
    private RepliesView repliesView;
    /**
     * Stored by bind and read by setMessageData to get formatted content for the message id, so
     * bind has to have run before bindData reaches setMessageData.
     */
    private MessageContentProvider contentProvider;
    /**
     * Overwritten on every bindData call, and set to null when the cache has no entry for the id.
     * The click and reaction handlers read it without a null check.
     */
    private MessageData messageData;
    private TagLayout tagLayout;
    /**
     * Set only through setChannelReactionView by addChannelReactionView. bindChannelReactions
     * skips binding while it is null.
     */
    private MessageReactionsView channelReactionView;

    public RelativeLayout getContainerView() {
        return containerView;
    }

    public MessageData getmMessageData() {
        return messageData;
    }

    public BaseFeedMessageView getmBaseFeedMessageView() {
        return baseFeedMessageView;
    }

    public MessageTopView getContentTopView() {
        return topView;
    }

    /**
     * Clears the listeners that bindData sets on the replies and count views, so they stop calling
     * this view until the next bindData sets them again. It leaves messageData and the tag layout
     * untouched.
     */
    @Override
    public void resetView() {

        baseFeedMessageView.reset();

        topView.release();

        authorView.release();

        repliesView.setBaseRepliesViewInterfactionInterface(null);

        reactionsRepliesCountView.setAllReactionsCountViewInterface(null);
    }


    /**
     * The heading and subheading handed to the superclass are the TextViews of the MessageTopView
     * found inside the inflated top layout.
     */
    @Override
    protected TextView getHeadingTextView() {
        return topView.getmHeading();
    }

    @Override
    protected TextView getSubHeadingTextView() {
        return topView.getmSubHeading();
    }

    /**
     * Stores the provider after the superclass binding has finished.
     */
    @Override
    public void bind(BaseContentData contentData, MessageContentProvider contentProvider) {
        super.bind(contentData, contentProvider);
        this.contentProvider = contentProvider;
    }

    /**
     * Returns null when no content data is bound. The entity must be an ActivityData, or the cast
     * throws ClassCastException.
     */
    @Override
    protected ActivityData getData() {
        BaseContentData contentData = getContentData();
        return contentData == null ? null : (ActivityData) contentData.findEntityData();
    }

    /**
     * Ignores its argument and takes the message id from getData(). That call must not return
     * null, so content data has to be bound first.
     */
    @Override
    public void bindData(Object data) {

        long messageId = getData().getMessageId();

        messageData = CachedEntityGetter.getInstance().getMessageData(messageId);

        // When the message is missing from the cache, nothing below is touched and the children
        // keep whatever they last showed.
        if (messageData != null) {

            topView.setDropDownListener(FeedMessageActivityView.this);
            topView.setScreenParams(getTrackerAdapter().getScreenParams());
            topView.setSourceParams(FeedMessageActivityView.this);
            setMessageData(messageData);

            // Author details are updated only when the sender is in the user cache. Otherwise the
            // author row keeps its previous content.
            int senderId = messageData.getSenderId();
            UserData userData = CachedEntityGetter.getInstance().getUserData(senderId);
            if (userData != null) {
                setUserData(userData);
            }

            setTagsVisibility(messageData.getMessageId());
            bindChannelReactions(messageData);
            repliesView.setData(messageData);
            // The replies layout params are rebuilt on each bind and replace the ones set in
            // addRepliesView. They anchor the replies view under the count row, with a bottom
            // margin of dp_20 when bindReplies returns true and dp_5 when it returns false.
            LayoutParams repliesParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            repliesParams.addRule(RelativeLayout.BELOW, R.id.reactions_replies_count_rl);
            if (repliesView.bindReplies()) {
                repliesParams.setMargins(
                        ResourceHelper.getDimensionValue(R.dimen.dp_10),
                        0,
                        ResourceHelper.getDimensionValue(R.dimen.dp_10),
                        ResourceHelper.getDimensionValue(R.dimen.dp_20));
            } else {
                repliesParams.setMargins(
                        ResourceHelper.getDimensionValue(R.dimen.dp_10),
                        0,
                        ResourceHelper.getDimensionValue(R.dimen.dp_10),
                        ResourceHelper.getDimensionValue(R.dimen.dp_5));
            }
            repliesView.setLayoutParams(repliesParams);

            // The listener is attached only after the data and layout are set. resetView clears it
            // again.
            repliesView.setBaseRepliesViewInterfactionInterface(FeedMessageActivityView.this);

            reactionsRepliesCountView.setData(messageData);
            reactionsRepliesCountView.refresh();
            // This id is what the replies params above anchor to. The count row itself is
            // re-anchored under reactions_grid_container, with MATCH_PARENT width and a dp_5
            // bottom margin instead of the WRAP_CONTENT and dp_20 used in
            // addReactionsRepliesCountView.
            reactionsRepliesCountView.setId(R.id.reactions_replies_count_rl);
            LayoutParams repliessParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            repliessParams.addRule(RelativeLayout.BELOW, R.id.reactions_grid_container);
            repliessParams.setMargins(
                    ResourceHelper.getDimensionValue(R.dimen.dp_10),
                    0,
                    ResourceHelper.getDimensionValue(R.dimen.dp_10),
                    ResourceHelper.getDimensionValue(R.dimen.dp_5));
            reactionsRepliesCountView.setLayoutParams(repliessParams);
            reactionsRepliesCountView.setAllReactionsCountViewInterface(FeedMessageActivityView.this);
        }
    }

    /**
     * The tag layout is visible only when extended data exists and replaceTagsById returns true.
     * When there is no extended data, the old tags are not removed but the layout is set to GONE.
     */
    protected void setTagsVisibility(long messageId) {

        MessageExtendedData messageExtendedData = CachedEntityGetter.getInstance().getMessageExtendedData(messageId);


        boolean tagsOnVisibility = false;

        if (messageExtendedData != null) {

            ArrayList<Long> tagIds = messageExtendedData.getTagIds();
            tagLayout.removeAllTags();
            tagsOnVisibility = tagLayout.replaceTagsById(tagIds);
        }

        tagLayout.setVisibility(tagsOnVisibility ? VISIBLE : GONE);
    }

    /**
     * Reads the messageData field, so that field must already be set. bindData sets it before
     * calling here.
     */
    protected void setUserData(UserData userData) {

            topView.setScreenParams(getTrackerAdapter().getScreenParams());
            topView.setSourceParams(FeedMessageActivityView.this);

            authorView.setScreenParams(getTrackerAdapter().getScreenParams());
            authorView.setSourceParams(getTrackerAdapter().getSourceParams());

            authorView.setUserData(userData);
            authorView.setOnClickListenerOnAllViews(FeedMessageActivityView.this);
            authorView.setChatTime(messageData.getTimestamp());
            // User-type label: a message hidden from the co-host shows guest_post or
            // guest_question by its sub-kind, and keeps its current label if it is neither. Any
            // other message shows question for a question and an empty string otherwise.
            if(messageData != null && messageData.isHiddenFromCoHost())
            {
                if(messageData.getSubKind().isPost())  {
                    authorView.setmUserType(ResourceHelper.getStringValue(R.string.guest_post));
                }                else if(messageData.getSubKind().isQuestion())   {
                    authorView.setmUserType(ResourceHelper.getStringValue(R.string.guest_question));
                }
            }
            else {
                if(messageData != null && messageData.getSubKind().isQuestion())   {
                    authorView.setmUserType(ResourceHelper.getStringValue(R.string.question));
                }
                else    {
                    authorView.setmUserType("");
                }
            }

        // When stats are cached, the total view count is passed to the author row. When they are
        // not, the count is hidden explicitly.
        EntityStats messageStats = CachedEntityGetter.getInstance().getMessageStats(messageData.getMessageId());

        if (messageStats != null){
            authorView.setViewCount(messageStats.getTotalViews());
        } else {
            authorView.setViewCountVisibility(false);
        }

            // Registers the author row under the sender's id in UserListenerRegistry, then sets
            // its following state for that same id.
            UserListenerRegistry.getInstance().register(userData.getUserId(), authorView);
            authorView.setFollowing(userData.getUserId());
    }

    public MessageAuthorView getMessageAuthorView() {
        return authorView;
    }

    /**
     * All child views are created here, once per instance. Binding later only refills them.
     */
    public FeedMessageActivityView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Order matters here. Each add method anchors its view BELOW the view passed in and stores the
     * new view in a field, which becomes the anchor for the next call. Reordering these calls
     * would anchor a view to a field that is still null. The top layout is inflated without a
     * parent, so its layout params are set by hand.
     */
    private void initViews() {
        setId(R.id.message_activity_view);

        LayoutParams layoutParams;
        RelativeLayout topLayout = (RelativeLayout) inflate(getContext(), R.layout.base_message_activity_layout, null);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(ResourceHelper.getDimensionValue(R.dimen.dp_10));
        layoutParams.setMarginEnd(ResourceHelper.getDimensionValue(R.dimen.dp_10));
        layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_13);
        topLayout.setLayoutParams(layoutParams);
        topLayout.setBackgroundColor(ResourceHelper.getColorValue(R.color.white));
        topView = (MessageTopView) topLayout.findViewById(R.id.feed_message_view);
        addView(topLayout);

        containerView = createContainerView();
        addAuthorView(containerView, topLayout);
        addBaseFeedMessageView(containerView, authorView);
        addTagLayout(containerView, baseFeedMessageView);
        addChannelReactionView(containerView, tagLayout);
        addReactionsRepliesCountView(containerView, channelReactionView);
        addRepliesView(containerView, reactionsRepliesCountView);
        addView(containerView);
        addEndDivider(containerView.getId());
        addProgressOverlay();

    }

    /**
     * Stores the new layout in tagLayout with the id tags_fl, placed under the given view.
     * setTagsVisibility later shows or hides it.
     */
    protected void addTagLayout(RelativeLayout containerView, View belowView) {

        tagLayout = new TagLayout(getContext());
        tagLayout.setId(R.id.tags_fl);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_10),
                ResourceHelper.getDimensionValue(R.dimen.dp_7),
                ResourceHelper.getDimensionValue(R.dimen.dp_7),
                0);
        params.addRule(BELOW, belowView.getId());
        tagLayout.setLayoutParams(params);

        containerView.addView(tagLayout);
    }

    //this view has the avatar along with name and usertype
    protected void addAuthorView(RelativeLayout containerView, View belowView) {

        authorView = new MessageAuthorView(getContext());
        authorView.setId(R.id.container_view);

        LayoutParams layoutParams;
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(ResourceHelper.getDimensionValue(R.dimen.dp_10));
        layoutParams.setMarginEnd(ResourceHelper.getDimensionValue(R.dimen.dp_10));
        authorView.setLayoutParams(layoutParams);
        containerView.addView(authorView);

    }

    /**
     * Placed below the view with id feed_top_view. The caller adds it after the top layout.
     */
    protected RelativeLayout createContainerView() {

        RelativeLayout containerView = new RelativeLayout(getContext());
        containerView.setId(R.id.container_view);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.addRule(BELOW, R.id.feed_top_view);
        containerView.setLayoutParams(containerParams);

        return containerView;
    }

    /**
     * These params are temporary. bindData replaces them on every successful bind.
     */
    protected void addReactionsRepliesCountView(RelativeLayout containerView, View belowView) {
        int sidePadding = ResourceHelper.getDimensionValue(R.dimen.dp_10);
        reactionsRepliesCountView = new ReactionsRepliesCountView(getContext());
        LayoutParams countParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countParams.addRule(BELOW, belowView.getId());
        countParams.setMargins(
                sidePadding,
                0,
                sidePadding,
                ResourceHelper.getDimensionValue(R.dimen.dp_20));
        reactionsRepliesCountView.setLayoutParams(countParams);
        containerView.addView(reactionsRepliesCountView);
    }

    /**
     * As with the count row, bindData replaces these params, but the width given to the
     * constructor is fixed here.
     */
    protected void addRepliesView(RelativeLayout containerView, View belowView) {
        // TODO: use top and bottom in layout params instead
        int sidePadding = ResourceHelper.getDimensionValue(R.dimen.dp_10);
        // The replies view gets AppGlobals.screenWidthPx minus both side paddings. For
        // example, 1080 minus 2 × 30 gives 1020.
        repliesView = new RepliesView(getContext(), AppGlobals.screenWidthPx - sidePadding - sidePadding, 5);
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.addRule(BELOW, belowView.getId());
        params1.setMargins(
                sidePadding,
                0,
                sidePadding,
                ResourceHelper.getDimensionValue(R.dimen.dp_20));
        repliesView.setLayoutParams(params1);
        containerView.addView(repliesView);
    }

    /**
     * Runs during the FeedMessageActivityView constructor, so getBaseFeedMessageView executes
     * before any subclass field initializers or constructor body.
     */
    protected void addBaseFeedMessageView(RelativeLayout containerView, MessageAuthorView aboveView) {

        baseFeedMessageView = getBaseFeedMessageView();
        LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        messageParams.addRule(BELOW, aboveView.getId());
        baseFeedMessageView.setLayoutParams(messageParams);

        containerView.addView(baseFeedMessageView);
    }

    /**
     * Called exactly once, from initViews, during construction.
     */
    protected abstract BaseFeedMessageView getBaseFeedMessageView();

    /**
     * The provider must return content for the id, because the result is used without a null
     * check. This view is set as the content's listener before the body is bound.
     */
    protected void setMessageData(MessageData messageData) {
            FormattedBaseMessage content = contentProvider.getContentById(messageData.getMessageId());
            content.setListener(this);
            baseFeedMessageView.bind(messageData, content);
            baseFeedMessageView.setBaseFeedMessageListener(this);
            baseFeedMessageView.setScreenParams(getTrackerAdapter().getScreenParams());
            baseFeedMessageView.setSourceParams(FeedMessageActivityView.this);
    }

    /**
     * Dispatches by the clicked view's id. A whole-item click goes to onActionSelected, an avatar
     * or name click sends the sender id to onIndexChanged, and the drop-down sends the content
     * data and message to onFeedActionTaken. Tracking happens only when the message listener
     * exists, and any other id is ignored.
     */
    @Override
    public void onClick(View v) {

        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        FeedFragmentInteractionListener feedFragmentInteractionListener = getFeedFragmentInteractionListener();

        switch (v.getId()) {
            case R.id.message_activity_view:

                if (feedMessageInteractionListener != null) {
                    feedMessageInteractionListener.onActionSelected(messageData);
                    track("item_clicked", messageData);
                }
                break;

            case R.id.profile_img:
            case R.id.user_name:
                if (feedMessageInteractionListener != null) {
                    feedMessageInteractionListener.onIndexChanged(messageData.getSenderId());
                    track("item_clicked", messageData.getUserData());
                }
                break;

            case R.id.feed_drop_down_img:
                if (feedFragmentInteractionListener != null) {
                    feedFragmentInteractionListener.onFeedActionTaken(getContentData(), messageData);
                }
                break;

        }
    }

    @Override
    public void onLinkTracked(String mode, String linkType, String linkValue) {
        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            feedMessageInteractionListener.onLinkTracked(mode, linkType, linkValue);
        }
    }

    /**
     * Treated like an avatar tap: the given user id goes to onIndexChanged.
     */
    @Override
    public void onInt(int userId) {
        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            feedMessageInteractionListener.onIndexChanged(userId);
        }
    }

    /**
     * A ReplyData is forwarded with its position and false. Any other message data opens with
     * MessageDetailsFragment.MODE_VIDEO.
     */
    @Override
    public void onMessageDataClicked(BaseMessageData data) {
        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            if (data instanceof ReplyData) {
                feedMessageInteractionListener.onMediaStateChanged(data.getConversationId(), data.getMessageId(), data.getPosition(), false);
            } else {
                feedMessageInteractionListener.onProgressUpdated(data.getConversationId(), data.getMessageId(), MessageDetailsFragment.MODE_VIDEO);
            }
        }
    }

    /**
     * Uses AppGlobals.stateLoading as the position. The reply callbacks below use
     * AppGlobals.stateIdle.
     */
    @Override
    public void onShowAllReactions(long messageId) {
        onReactionSelected(messageId, AppGlobals.stateLoading);
    }

    /**
     * Adding a reaction calls onFeedItemDismissed. Adding a text reaction calls
     * onFeedItemSelected.
     */
    @Override
    public void onAddReaction(long messageId) {
        FeedFragmentInteractionListener feedFragmentInteractionListener = getFeedFragmentInteractionListener();
        if (feedFragmentInteractionListener != null) {
            feedFragmentInteractionListener.onFeedItemDismissed(messageId);
        }
    }

    @Override
    public void onAddTextReaction(long messageId) {
        FeedFragmentInteractionListener feedFragmentInteractionListener = getFeedFragmentInteractionListener();
        if (feedFragmentInteractionListener != null) {
            feedFragmentInteractionListener.onFeedItemSelected(messageId);
        }
    }

    @Override
    public void onAddReply(long messageId) {
        onReactionSelected(messageId, AppGlobals.stateIdle);
    }

    /**
     * Does nothing. The reaction strip built in addChannelReactionView has more options turned
     * off.
     */
    @Override
    public void onAddMoreOptions(long messageId) {

    }

    /**
     * Share start and finish set the refresh state to true and false respectively.
     */
    @Override
    public void onShareStarted() {
        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            feedMessageInteractionListener.onRefreshStateChanged(true);
        }
    }

    @Override
    public void onShareFinished() {
        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            feedMessageInteractionListener.onRefreshStateChanged(false);
        }
    }

    /**
     * Passes the reply id, not the message id, on to onReactionSelected.
     */
    @Override
    public void onReplyClicked(long messageId, long replyId) {
        onReactionSelected(replyId, AppGlobals.stateIdle);
    }

    @Override
    public void onRepliesContainerClicked(long messageId) {
        onReactionSelected(messageId, AppGlobals.stateIdle);
    }

    @Override
    public void onRepliesClick(long messageId) {
        onReactionSelected(messageId, AppGlobals.stateIdle);
    }

    /**
     * Forwards the ids with an empty string as the third argument.
     */
    @Override
    public void onReactionsClick(long conversationId, long messageId) {
        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            feedMessageInteractionListener.onCommentPosted(conversationId, messageId, "");
        }
    }

    /**
     * Needs messageData to be non-null. For a spotlight message, nothing happens unless the
     * fragment listener exists and canShowFeedItem returns true. An expired spotlight calls
     * onActionPerformed with 0 and the position, and a live one calls onActionSelectedAt. A
     * regular message uses messageData's own id, so a reply id passed in from onReplyClicked is
     * dropped on that path.
     */
    @Override
    public void onReactionSelected(long messageId, int position) {

        FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();

        if (feedMessageInteractionListener != null) {

            if (messageData.hasSpotlight()) {
                FeedFragmentInteractionListener feedFragmentInteractionListener = getFeedFragmentInteractionListener();
                if (feedFragmentInteractionListener != null && feedFragmentInteractionListener.canShowFeedItem(messageId)) {
                    // spotlight expired
                    if(DateUtils.isInPast(messageData.getSpotlight().getExpiryTimestamp())) {
                        feedMessageInteractionListener.onActionPerformed(messageData.getConversationId(),messageId,messageData,
                                0,position);
                    }else
                    feedMessageInteractionListener.onActionSelectedAt(messageData, position);
                }
            }
            // a regular message
            else {
                feedMessageInteractionListener.onProgressUpdated(messageData.getConversationId(), messageData.getMessageId(), position);
            }
        }
    }

    protected void setChannelReactionView(MessageReactionsView channelReactionView) {
        this.channelReactionView = channelReactionView;
    }

    public MessageReactionsView getChannelReactionView() {
        return channelReactionView;
    }

    /**
     * The strip's width is the screen width minus the dp_6 left margin, and its right margin is 0.
     * For example, with dp_6 at 18 px on a 1080 px screen, it gets 1062. Its source name is the
     * runtime subclass's simple name.
     */
    protected void addChannelReactionView(RelativeLayout afbmContainer, View beneathView) {
        int margins = ResourceHelper.getDimensionValue(R.dimen.dp_6);
        MessageReactionsView messageReactionsView = new MessageReactionsView(getContext(), AppGlobals.screenWidthPx - margins);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(BELOW, beneathView.getId());
        params.setMargins(margins,
                ResourceHelper.getDimensionValue(R.dimen.dp_10),
                0,
                ResourceHelper.getDimensionValue(R.dimen.dp_10));
        messageReactionsView.setLayoutParams(params);
        messageReactionsView.setViewSourceName(getClass().getSimpleName());
        messageReactionsView.setShowMoreOptions(false);

        afbmContainer.addView(messageReactionsView);

        setChannelReactionView(messageReactionsView);
    }

    /**
     * Binds the message id, refreshes, and only then attaches this view as the listener.
     */
    protected void bindChannelReactions(MessageData messageData) {

        MessageReactionsView channelReactionView = getChannelReactionView();

        if (channelReactionView != null) {
            channelReactionView.setEntity(messageData.getMessageId());
            channelReactionView.refresh();
            channelReactionView.setmListener(this);
        }
    }
}
