/*
 * Renders one conversation as a RecyclerView list that mixes messages, date stamps, filter labels,
 * one unread marker, a live spotlight header and an invite widget row, and turns taps on them into
 * calls on a host listener. The items list holds these objects in display order, and messagesById
 * indexes the same MessageData instances by id so that id lookups and items.indexOf agree.
 * getItemViewType maps each object to a numeric type, and onCreateViewHolder and onBindViewHolder
 * build and fill a holder for that number, so all three must keep the same numbering. Clicks from
 * rows and from one shared feature menu panel come back to this adapter through several listener
 * interfaces and go out through a weakly held ChatActionListener. The panel is moved into
 * whichever message bubble asked for it, and it carries that message's id in its tag, which its
 * buttons read.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.AmaMessageView;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.BaseMessageViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.LeftAlignedMessageView;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.LiveSpotlightViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.OtherAmaMessageViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.PlainChannelViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.RightAlignedMessageView;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.SelfAmaMessageViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.SpotlightSimpleViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.SpotlightStatusViewHolder;
import com.talronix.pepoandroid.customview.container.InviteWidget;
import com.talronix.pepoandroid.customview.messageview.MessageNameView;
import com.talronix.pepoandroid.customview.messageview.ReactionsRepliesCountView;
import com.talronix.pepoandroid.customview.messageview.RepliesView;
import com.talronix.pepoandroid.customview.messageview.ShareMessageView;
import com.talronix.pepoandroid.customview.messageview.SpotlightMessageView;
import com.talronix.pepoandroid.customview.reactions.MessageReactionsView;
import com.talronix.pepoandroid.customview.reactions.ReactionsGridView;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.PendingMessageContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.ReplyContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.IdComparator;
import com.talronix.pepoandroid.pojos.chat.LiveSpotlight;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.NamedCount;
import com.talronix.pepoandroid.pojos.chat.ReadState;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The adapter itself is the callback target of its row views and of the feature menu buttons, so
 * row holders need no reference to the host; each callback looks up the weakly held
 * ChatActionListener and does nothing when it is gone.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener, AmaMessageView.AmaActionListener,
        BaseMessageViewHolder.MessageActionListener, ReactionsGridView.ReactionGridListener, ReactionsRepliesCountView.OnReactionsCountClickListener, RepliesView.RepliesListener, MessageNameView.NameViewListener, SpotlightMessageView.SpotlightMessageInteractionListener,
        ShareClickListener.ShareProgressListener, FormattedBaseMessage.MessageListener {

    /**
     * Display-ordered rows whose index equals the adapter position. An entry may be a MessageData,
     * an IdComparator date stamp, the ReadState unread marker, a NamedCount label or a
     * LiveSpotlight header; getItemViewType casts anything else to MessageData.
     */
    private ArrayList<Object> items;
    /**
     * Keyed by server message id and holding the very objects stored in items, so indexOfMessage
     * can find a row with items.indexOf. Only messages are indexed. removeItemAt and removeItem
     * leave this map untouched, while removeMessage, replaceMessage and clearAll update it.
     */
    private HashMap<Long, Object> messagesById;
    /**
     * Formatted text sources looked up by a message's action id: textFormatter for posted messages
     * and system text, textFormatterAlt for the reply shown under an AMA question,
     * textFormatterLive for hidden messages bound in the self rows.
     */
    private MessageContentProvider textFormatter = new MessageContentProvider();
    private ReplyContentProvider textFormatterAlt = new ReplyContentProvider();
    private PendingMessageContentProvider textFormatterLive = new PendingMessageContentProvider();

    private long conversationId;
    private String viewSourceName;
    private String conversationName;

    /**
     * Loaded once when the class is first used, so AppGlobals.application must already be set by
     * then; every dimension below is a pixel value read from these resources.
     */
    private static Resources resources = AppGlobals.application.getResources();
    /**
     * The sizes on this and the next five lines are subtracted from the screen width in
     * getContentWidth to get the room left for message text.
     */
    private static int profileImageSize = (int) resources.getDimension(R.dimen.profile_image_chat_view);
    private static int paddingBetweenImageText = (int) resources.getDimension(R.dimen.padding_between_image_text);
    private static int horizontalMarginSmall = (int) resources.getDimension(R.dimen.activity_horizontal_margin_small);
    private static int continuousBubbleMargin = (int) resources.getDimension(R.dimen.continous_message_bubble_margin);
    private static int leftPaddingForLeftMessage = (int) resources.getDimension(R.dimen.left_padding_for_chat_left_message);
    private static int timeWidth = (int) resources.getDimension(R.dimen.chat_message_time_width);
    private static int chatTextSize = (int) resources.getDimension(R.dimen.text_size_for_chat_text);
    private static Typeface semiboldTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");

    /**
     * Read once per adapter from preferences, 0 when absent; getItemViewType compares each
     * message's author with it to choose between self and other layouts.
     */
    private int currentUserId = AppGlobals.preferences.getInt("user_id", 0);
    /**
     * Held weakly so the adapter does not keep a finished activity alive; getActivity returns null
     * once it is collected, and views built after that get a null context.
     */
    private WeakReference<Activity> activityRef;
    /**
     * One ReadState instance reused for the unread bar; insertUnreadMarker removes it before
     * re-inserting, and removeItem finds it with indexOf.
     */
    private ReadState unreadMarker = new ReadState();
    /**
     * Resize tasks keyed by message id; a LoadImage removes its own entry when it finishes with a
     * matching image view or is cancelled.
     */
    private HashMap<Long, LoadImage> loadingImages = new HashMap<Long, LoadImage>();
    /**
     * True from the start to the end of the menu's expand animation; while it is set,
     * showFeatureMenu closes the menu instead of opening it.
     */
    private boolean animating = false;
    /**
     * Read only in onCreateViewHolder, so it decides whether system bars created after it was set
     * answer long presses; holders built earlier keep what they got.
     */
    private boolean showSelectable = false;
    /**
     * Holds up to 500 reaction views keyed by message id, so a message's reactions view is built
     * and refreshed once and then moved between recycled rows until it is evicted.
     */
    private LruCache<Long, MessageReactionsView> reactionsCache = new LruCache<Long, MessageReactionsView>(500);

    /**
     * The single shared action panel; its tag holds the boxed long id of the message it was last
     * shown for, and the menu handlers cast that tag back to long.
     */
    private LinearLayout featureMenu;
    /**
     * Spotlight bubble image turned to its selected drawable while the menu is open over it;
     * expandedAnchorSelected chooses the self or friend drawable pair for it.
     */
    private ImageView expandedAnchorView;
    private boolean expandedAnchorSelected;
    /**
     * When set, system messages whose sub-kind is a widget get type 9 and show this widget's root
     * view instead of a text bar.
     */
    private InviteWidget conversationInput;
    private boolean unusedFlag = false;
    /**
     * Passed to each message holder when it is bound; flipping it changes only rows bound
     * afterwards.
     */
    private boolean highlightFlag = false;
    private boolean tempPostedFlag = false;
    private int datePosition;
    private String chatVisibility;
    private boolean isHost;
    private long oldestTimestamp;
    /**
     * Weak reference to the host's listener, so the host must keep its own strong reference or
     * callbacks stop silently.
     */
    private WeakReference<ChatActionListener> listenerRef;
    private View.OnClickListener hideMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideFeatureMenu();
        }
    };

    /**
     * These four icons live inside featureMenu and are looked up once in the constructor.
     */
    private final ShareMessageView shareIcon;
    private final ImageView featureIcon;
    private final ImageView notifyIcon;
    private final ImageView addMoreReactionIcon;


    /**
     * The conversation id is stored first, then each initial object is appended in order, and
     * messages are also indexed by id.
     */
    public ChatMessageAdapter(List<Object> initialMessages, long conversationId) {
        setConversationId(conversationId);
        items = new ArrayList<>();
        messagesById = new HashMap<Long, Object>();
        for (Object msg : initialMessages) {
            if (msg instanceof MessageData) {
                messagesById.put(((MessageData) msg).getMessageId(), msg);
            }
            // Non-message objects such as date stamps are appended as rows but are not put in
            // messagesById.
            appendItem(msg);
        }

        // Set up feature menu
        featureMenu = (LinearLayout) LayoutInflater.from(AppGlobals.application).inflate(R.layout.reactions_panel, null);
        // These params only hold until showFeatureMenu replaces them with bottom-aligned ones each
        // time the panel is attached.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) resources.getDimension(R.dimen.activity_horizontal_margin_small);
        layoutParams.rightMargin = (int) resources.getDimension(R.dimen.activity_horizontal_margin_small);
        featureMenu.setLayoutParams(layoutParams);
        // The panel's buttons share this adapter's onClick, which tells them apart by view id and
        // reads the message id from featureMenu's tag.
        featureMenu.findViewById(R.id.add_smiley_iv).setOnClickListener(this);
        featureMenu.findViewById(R.id.add_text_reaction_iv).setOnClickListener(this);
        featureMenu.findViewById(R.id.add_reply_iv).setOnClickListener(this);

        addMoreReactionIcon = (ImageView) featureMenu.findViewById(R.id.add_more_reaction_iv);
        addMoreReactionIcon.setOnClickListener(this);

        shareIcon = (ShareMessageView) featureMenu.findViewById(R.id.share_icon);

        // Sharing is decided once from the conversation's permission: without it the share icon is
        // gone and gets no listeners, with it the icon reports share progress and clicks here.
        if (! CachedEntityGetter.getInstance().getConversationPermission(conversationId).canShareMessage()) {
            shareIcon.setVisibility(View.GONE);
        } else {
            shareIcon.setListener(this);
            shareIcon.setOnClickListener(this);
        }

        notifyIcon = (ImageView) featureMenu.findViewById(R.id.notify);
        notifyIcon.setOnClickListener(this);

        // The feature icon's visibility and drawable are set again on each showFeatureMenu call
        // from the conversation's permission and the message's featured state.
        featureIcon = (ImageView) featureMenu.findViewById(R.id.feature_message);
        featureIcon.setOnClickListener(this);
    }


    /**
     * Returns null for ids never added or already dropped by removeMessage or replaceMessage.
     */
    public Object getMessageById(long messageId) {
        return messagesById.get(messageId);
    }


    /**
     * Takes effect only for system bar holders created after the call.
     */
    public void setShowSelectable(boolean status) {
        showSelectable = status;
    }


    public void setInviteWidget(InviteWidget conversationInput) {
        this.conversationInput = conversationInput;
    }


    public void setHighlighted(boolean status) {
        this.highlightFlag = status;
    }


    public void setTempPostedFlag(boolean tempPostedFlag) {
        this.tempPostedFlag = tempPostedFlag;
    }


    public void setDatePosition(int datePosition) {
        this.datePosition = datePosition;
    }


    public void setChatVisibility(String chatVisibility) {
        this.chatVisibility = chatVisibility;
    }


    public void setIsHost(boolean isHost) {
        this.isHost = isHost;
    }


    public void setOldestTimestamp(long oldestTimestamp) {
        this.oldestTimestamp = oldestTimestamp;
    }


    /** Rows take their state when they are bound, so the rows on screen hold nothing to refresh. */
    public void refreshVisibleItems() {
    }


    /**
     * The one outward channel for user actions; hosts implement it and register it through
     * setChatActionListener.
     */
    public interface ChatActionListener{
        void onStampClicked();
        void onInviteWidgetClicked();
        void onShareStarted();
        void onShareFinished();
        void onFeatureMenuShown();
        void onReactionsClicked(long messageId, long entityId);
        void onMessageSelected(long conversationId, long messageId, MessageData messageData, int index, int mode);
        void onReplyClicked(long conversationId, BaseMessageData messageData, int mode);
        void onMessageClicked(MessageData messageData, int mode);
        void onContentClicked(String url, String title, String description);
        void onFeatureMenuRequested();
        void onMessageThreadClicked(long messageId, int mode);
        void onChatItemClicked(int userId);
        void showMessageOptions(long messageId);
        void onNotifyUsersClicked(long messageId);
        void showReactionPicker(long messageId);
        void showTextReactionBox(long messageId);
        void toggleFeatured(long messageId);
    }


    /**
     * Null when no listener was registered or it has been garbage collected, so each caller checks
     * before use.
     */
    private ChatActionListener getListener() {
        return (listenerRef != null ? listenerRef.get(): null);
    }


    /**
     * Room for message text after the avatar, paddings, margins and time column; for example a
     * 1080 px screen with sizes of 120, 30, 24, 30, 60 and 120 px leaves 1080 - 384 = 696 px.
     */
    private int getContentWidth() {
        int contentWidth = AppGlobals.screenWidth - (profileImageSize + paddingBetweenImageText + horizontalMarginSmall + continuousBubbleMargin + leftPaddingForLeftMessage + timeWidth);
        return contentWidth;
    }


    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }


    public Activity getActivity() {
        return (null != activityRef ? activityRef.get(): null);
    }


    public void setViewSourceName(String viewSourceName) {
        this.viewSourceName = viewSourceName;
    }


    /**
     * Swaps the row at pos for a confirmed copy of a message. A hidden new message changes
     * nothing. If the row holds either the device id or the server id, the map drops the device
     * id, gains the server id, and the row is replaced and rebound; for example device id 17
     * becoming server id 905 leaves 905 mapped to the new object at the same position. If the row
     * holds some other inactive message, removeMessage runs with the server id. pos outside the
     * list throws.
     */
    public void replaceMessage(int pos, MessageData newMessageData) {
        long actualMessageId = newMessageData.getMessageId();
        long messageId = newMessageData.getDeviceMessageId();
        Object obj = items.get(pos);
        if (obj instanceof MessageData) {
            MessageData existingMessageData = (MessageData) obj;
            if (newMessageData.isHidden()) {
                return;
            } else {
                if (existingMessageData.getMessageId() == messageId || existingMessageData.getMessageId() == actualMessageId) {
                    messagesById.remove(messageId);
                    messagesById.put(actualMessageId, newMessageData);
                    items.remove(pos);
                    items.add(pos, newMessageData);
                    notifyItemChanged(pos);
                } else if (! existingMessageData.isActive()) {
                    removeMessage(actualMessageId);
                }
            }
        }
    }


    @Override
    public void onReactionSelected(long chatMessageId, int mode) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            MessageData msgData = (MessageData) getMessageById(chatMessageId);
            if (msgData.hasSpotlight()) {
                if (TextUtils.isEmpty(msgData.getSpotlight().getUserReaction())) {
                    listener.onMessageSelected(conversationId, msgData.getMessageId(), msgData, mode, 0);
                } else {
                    listener.onMessageClicked(msgData, mode);
                }
            } else {
                listener.onMessageThreadClicked(chatMessageId, mode);
            }
        }
    }


    /**
     * Forwards a tap on a reactions count to the host with both the message id and the reacted
     * entity id.
     */
    public void notifyReactionsClick(long messageId, long entityId) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.onReactionsClicked(messageId, entityId);
        }
    }


    /**
     * A failed temporary message's retry button opens the message options for its temporary id.
     */
    @Override
    public void onRetryClicked(long tempMessageId) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.showMessageOptions(tempMessageId);
        }
    }


    /**
     * Routes a tap by the tapped view's id. The whole switch is inside a try block, so a wrong tag
     * type or a missing tag ends the click with a printed stack trace and no callback.
     */
    @Override
    public void onClick(View v) {
        try{
            switch (v.getId()) {
                case R.id.system_msg_bar:
                    ChatActionListener listener = getListener();
                    if (null != listener) {
                        listener.onStampClicked();
                    }
                    break;

                // The unread bar, system bar and date stamp all send the same onStampClicked
                // callback.
                case R.id.unread_msg_bar:
                    listener = getListener();
                    if (null != listener) {
                        listener.onStampClicked();
                    }
                    break;

                case R.id.cover_image: {
                    listener = getListener();
                    if (null != listener) {
                        // The cover image has no message behind it, so null is passed along with
                        // the cover detail mode.
                        listener.onMessageClicked(null, AppGlobals.DETAILS_MODE_COVER);
                    }
                    break;
                }

                case R.id.date_holder:
                    listener = getListener();
                    if (null != listener) {
                        listener.onStampClicked();
                    }
                    break;

                case R.id.reaction_item_show_ll: {
                    // The view's tag must be a boxed Long message id; another type makes the cast
                    // throw into the catch below.
                    long messageId = (long) v.getTag();
                    onReactionSelected(messageId, AppGlobals.DETAILS_MODE_REACTIONS);
                    break;
                }

                case R.id.image: {
                    // The image view carries its message under the R.id.chat_data tag; hidden
                    // messages are ignored, user replies open reply details and other messages
                    // open their thread, both in video mode.
                    BaseMessageData data = (BaseMessageData) v.getTag(R.id.chat_data);
                    listener = getListener();
                    if (null != listener && ! data.isHidden()) {
                        if (data.getKind().isUserReply()) {
                            listener.onReplyClicked(conversationId, data, MessageDetailsFragment.MODE_VIDEO);
                        } else {
                            listener.onMessageThreadClicked(data.getMessageId(), MessageDetailsFragment.MODE_VIDEO);
                        }
                    }
                    break;
                }

                case R.id.share_icon:
                    // The panel is hidden before sharing, but its tag survives hideFeatureMenu, so
                    // the message id read next is still the one the menu was shown for.
                    hideFeatureMenu();
                    ShareMessageView view = (ShareMessageView) v;
                    view.setTag((long) featureMenu.getTag());
                    // Shares through the share view's own click handler after giving it the
                    // message id.
                    view.getShareMessageOnClick().onClick(v);
                    break;

                case R.id.add_smiley_iv: {
                    listener = getListener();
                    if (null != listener) {
                        // The picker is requested before the panel closes; the order does not
                        // matter because hideFeatureMenu leaves the tag in place.
                        listener.showReactionPicker((long) featureMenu.getTag());
                    }
                    hideFeatureMenu();
                    break;
                }

                case R.id.add_text_reaction_iv: {
                    listener = getListener();
                    if (null != listener) {
                        listener.showTextReactionBox((long) featureMenu.getTag());
                    }
                    hideFeatureMenu();
                    break;
                }

                case R.id.add_reply_iv: {
                    // Replying opens the message's details in replies mode through the same
                    // routing as a reaction tap.
                    long messageId = (long) featureMenu.getTag();
                    onReactionSelected(messageId, AppGlobals.DETAILS_MODE_REPLIES);
                    hideFeatureMenu();
                    break;
                }

                case R.id.feature_message: {
                    onFeatureClicked();
                    break;
                }

                case R.id.notify: {
                    hideFeatureMenu();
                    listener = getListener();
                    if (null != listener) {
                        listener.onNotifyUsersClicked((long) featureMenu.getTag());
                    }
                    break;
                }

                case R.id.add_more_reaction_iv: {
                    listener = getListener();
                    if (null != listener) {
                        listener.showMessageOptions((long) featureMenu.getTag());
                    }
                    hideFeatureMenu();
                    break;
                }

                // Link preview cards carry a LinkPreview in their tag, whose href, title and
                // description go to the host.
                case R.id.main_layout: {
                    listener = getListener();
                    if (null != listener) {
                        LinkPreview data = (LinkPreview) v.getTag();
                        listener.onContentClicked(data.getHref(), data.getTitle(), data.getDescription());
                    }
                    break;
                }

                // The invite widget row's root view was given this click listener in
                // onCreateViewHolder.
                case R.id.root_view: {
                    listener = getListener();
                    if (null != listener) {
                        listener.onInviteWidgetClicked();
                    }
                    break;
                }

                // Avatar and name share one handler; both must carry an Integer user id under the
                // R.id.user_id tag.
                case R.id.profile_img:
                case R.id.user_name: {
                    int userId = (int) v.getTag(R.id.user_id);
                    listener = getListener();
                    if (null != listener) {
                        listener.onChatItemClicked(userId);
                    }
                    break;
                }

                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Closes the panel and asks the host to flip the featured state of the message whose id the
     * panel's tag still holds.
     */
    private void onFeatureClicked() {
        hideFeatureMenu();
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.toggleFeatured((long) featureMenu.getTag());
        }
    }


    /**
     * Only system bars get this listener, and only when showSelectable was set as they were
     * created. The bar's holder comes from its R.id.holder tag set in onBindViewHolder, and its
     * current adapter position finds the message. True is returned for every view, so long presses
     * are consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        try{
            switch (v.getId()) {
                case R.id.system_msg_bar:
                    ChatActionListener listener = getListener();
                    if (null != listener) {
                        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.holder);
                        int pos = holder.getAdapterPosition();

                        MessageData messageData = (MessageData) getItemAt(pos);
                        listener.showMessageOptions(messageData.getMessageId());
                    }
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }


    /** A long press on a message row opens its feature menu. */
    @Override
    public void onReplyClicked(RecyclerView.ViewHolder holder) {
        // The same toggle logic applies, so a second long press while the panel is open closes it.
        onShowFeatureMenu(holder);
    }


    @Override
    public void onInt(int userId) {
        // Handled exactly like a profile tap.
        onProfileClicked(userId);
    }


    @Override
    public void onProfileClicked(int userId) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.onChatItemClicked(userId);
        }
    }


    @Override
    public void onShowFeatureMenu(RecyclerView.ViewHolder holder) {
        // The row must hold a MessageData, as the cast assumes; hidden messages get no panel.
        MessageData messageData = (MessageData) getItemAt(holder.getAdapterPosition());
        if (! messageData.isHidden()) {
            // Each holder class supplies the container the panel is added to and which side it
            // aligns to: left rows and received AMA rows use the right edge, self rows the left
            // edge, and spotlight rows also pass their bubble image so it can show as selected.
            if (holder instanceof LeftAlignedMessageView) {
                showFeatureMenu(((LeftAlignedMessageView) holder).getBubbleView(), false, messageData, null);
            } else if (holder instanceof RightAlignedMessageView) {
                showFeatureMenu(((RightAlignedMessageView) holder).getBubbleView(), true, messageData, null);
            } else if (holder instanceof SpotlightSimpleViewHolder) {
                showFeatureMenu(((SpotlightSimpleViewHolder) holder).getMessageContainer(), false, messageData,
                        ((SpotlightSimpleViewHolder) holder).bubbleImageView);
            } else if (holder instanceof SpotlightStatusViewHolder) {
                showFeatureMenu(((SpotlightStatusViewHolder) holder).getMessageContainer(), true, messageData,
                        ((SpotlightStatusViewHolder) holder).bubbleImageView);
            } else if (holder instanceof AmaMessageView) {
                showFeatureMenu(((AmaMessageView) holder).getTopView(), ! ((AmaMessageView) holder).isReceived(), messageData, null);
            }
        }
    }


    /**
     * The three callbacks below, like this one, come from a message's reactions grid and forward
     * to the host or to onReactionSelected with a detail mode.
     */
    @Override
    public void onShowAllReactions(long messageId) {
        onReactionSelected(messageId, AppGlobals.DETAILS_MODE_REACTIONS);
    }


    @Override
    public void onAddReaction(long messageId) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.showReactionPicker(messageId);
        }
    }


    @Override
    public void onAddTextReaction(long messageId) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.showTextReactionBox(messageId);
        }
    }


    @Override
    public void onAddReply(long messageId) {
        onReactionSelected(messageId, AppGlobals.DETAILS_MODE_REPLIES);
    }


    /**
     * Opens the options sheet for the message, as the panel's extra-reactions button does.
     */
    @Override
    public void onAddMoreOptions(long messageId) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.showMessageOptions(messageId);
        }
    }


    @Override
    public void onLinkTracked(String url, String title, String domain) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.onContentClicked(url, title, domain);
        }
    }


    @Override
    public void onMessageDataClicked(BaseMessageData messageData) {
        ChatActionListener listener = getListener();
        if (null != listener && ! messageData.isHidden()) {
            if (messageData.getKind().isUserReply()) {
                listener.onReplyClicked(conversationId, messageData, MessageDetailsFragment.MODE_VIDEO);
            } else {
                listener.onMessageThreadClicked(messageData.getMessageId(), MessageDetailsFragment.MODE_VIDEO);
            }
        }
    }


    @Override
    public void onShareStarted() {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.onShareStarted();
        }
    }


    @Override
    public void onShareFinished() {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.onShareFinished();
        }
    }


    /**
     * Scales a bitmap off the main thread and puts it into an image view if the view still shows
     * the same url. The creator must fill url, imv, bitmap, messageId and adapter before execute;
     * the execute parameters themselves are ignored.
     */
    private class LoadImage extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on the background thread, so nothing here may touch views.
            return resize(objects);
        }

        @Override
        protected void onCancelled(Object o) {
            onResizeCancelled((Bitmap) o);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with the value returned by doInBackground.
            onResized((Bitmap)o);
        }
        /**
         * The url the image view must still carry under R.id.url for the result to be applied.
         */
        private String url;
        private ImageView imv;
        private Bitmap bitmap;
        private View progressView;
        private long messageId;
        ChatMessageAdapter adapter;
        private View.OnClickListener clickListener;


        /**
         * If scaling throws, the field keeps its earlier value and the unscaled bitmap is
         * returned.
         */
        protected Bitmap resize(Object... params) {
            try {
                Log.d(getClass().getName(), "IMPORTANT: Resizing image from file." + messageId);
                bitmap = BitmapUtils.scaleToDefault(bitmap);
                Log.d(getClass().getName(), "URL::"+url);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }


        protected void onResized(Bitmap result) {
            // Comparing the view's url tag with this task's url keeps a recycled view that now
            // shows another message from receiving this image.
            if (imv != null && result != null && imv.getTag(R.id.url).toString().equals(url)) {
                Log.d(getClass().getName(), "IMPORTANT: Setting bitmap to imageview.");
                imv.setImageBitmap(result);
                if (clickListener != null) {
                    imv.setOnClickListener(clickListener);
                }
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                // Dropping the entry frees the slot for this message id in the adapter's task map.
                if (adapter.loadingImages.containsKey(messageId)) {
                    adapter.loadingImages.remove(messageId);
                }
                Log.d(getClass().getName(), "IMPORTANT: Done onPostExecute.");
                // Stores the scaled bitmap in the shared image cache under this url with zero
                // maximum sizes and CENTER_INSIDE scaling.
                VolleyManager.getImageLoader().cacheBitmap(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, bitmap);
            } else {
                Log.d(getClass().getName(), "imv: " + imv + ", result: " + result + ", imv.getTag(R.id.url).toString().equals(url): " + (imv == null? false: imv.getTag(R.id.url).toString().equals(url)));
            }
        }


        /**
         * Called for cancelled tasks with whatever doInBackground returned; it only clears this
         * task's entry from the adapter's map.
         */
        protected void onResizeCancelled(Bitmap result) {
            super.onCancelled();
            Log.d(getClass().getName(), "Trying to cancel resizing");
            if (adapter.loadingImages.containsKey(messageId)) {
                Log.d(getClass().getName(), "Force Cancelling resizing:" + messageId);
                adapter.loadingImages.remove(messageId);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        int typeId = -1;
        Object item = getItemAt(position);
        if (null == item) {
            typeId = -1;
        } else if (item instanceof IdComparator) {
            typeId = 2;
        } else  if (item instanceof ReadState) {
            typeId = 4;
        } else if (item instanceof NamedCount) {
            typeId = 12;
        } else if (item instanceof LiveSpotlight) {
            typeId = 13;
        } else if (! ((MessageData) item).isActive()) {
            typeId = 14;
        } else if (((MessageData) item).getKind().isSystemMessage()) {
            typeId = ((MessageData) item).getSubKind().isWidget() && conversationInput != null? 9: 3;
        } else if (((MessageData) item).getUserId() == currentUserId) {
            MessageData msgData = (MessageData) item;
            // A spotlight on which the user has reacted is checked before a plain spotlight, and
            // both before question and answer sub-kinds, so a spotlight question gets a spotlight
            // type.
            if (msgData.hasSpotlight() && ! TextUtils.isEmpty(msgData.getSpotlight().getUserReaction())) {
                typeId = 6;
            } else if (msgData.hasSpotlight()) {
                typeId = 7;
            } else if (msgData.getSubKind().isQuestion()){
                typeId = 10;
            } else if (msgData.getSubKind().isAnswer()) {
                typeId = 15;
            } else {
                typeId = 0;
            }
        } else {
            MessageData msgData = (MessageData) item;
            if (msgData.hasSpotlight() && ! TextUtils.isEmpty(msgData.getSpotlight().getUserReaction())) {
                typeId = 5;
            } else if (msgData.hasSpotlight()) {
                typeId = 8;
            } else if (msgData.getSubKind().isQuestion()) {
                typeId = 11;
            } else if (msgData.getSubKind().isAnswer()) {
                typeId = 16;
            } else {
                typeId = 1;
            }
        }
        return typeId;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Returns null instead of throwing for an index outside the list, after printing the stack
     * trace.
     */
    public Object getItemAt(int index) {
        Object item = null;
        try {
            item = items.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }


    /**
     * Empties both the rows and the id index without notifying the RecyclerView, so the caller has
     * to send its own change notification.
     */
    public void clearAll() {
        items.clear();
        messagesById.clear();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeId) {
        RecyclerView.ViewHolder holder = null;
        View view;
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (viewTypeId) {
            // Post Messages.
            case 0: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_right_message, null);
                view.setLayoutParams(params);
                // Text message rows get the content width plus the time column and 10 dp on each
                // side; with 696 px of content, 120 px of time and 30 px for dp_10 that is 696 +
                // 120 + 60 = 876 px.
                RightAlignedMessageView msgView = new RightAlignedMessageView(view, getContentWidth() + timeWidth + ResourceHelper.getDimensionValue(R.dimen.dp_10) * 2);
                holder = msgView;
                msgView.profileImageView.setOnClickListener(this);
                msgView.userNameView.setOnClickListener(this);
                msgView.setMessageActionListener(this);
                break;
            }

            // Post Messages.
            case 1: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_left_message, null);
                view.setLayoutParams(params);
                LeftAlignedMessageView msgView = new LeftAlignedMessageView(view, getContentWidth() + timeWidth + ResourceHelper.getDimensionValue(R.dimen.dp_10) * 2);
                holder = msgView;
                msgView.profileImageView.setOnClickListener(this);
                msgView.userNameView.setOnClickListener(this);
                msgView.setMessageActionListener(this);
                break;
            }

            case 3: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_system_messages_bar, null);
                view.setLayoutParams(params);
                SystemBarHolder barHolder = new SystemBarHolder(view);
                holder = barHolder;
                barHolder.systemBar.setOnClickListener(this);
                if (showSelectable) {
                    // Long presses on system bars exist only when selection was enabled before
                    // this holder was made.
                    barHolder.systemBar.setOnLongClickListener(this);
                }
                break;
            }

            case 13: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_live_spotlight_stamp, null);
                view.setLayoutParams(params);
                LiveSpotlightViewHolder dateStampHolder = new LiveSpotlightViewHolder(view);
                holder = dateStampHolder;
                dateStampHolder.imageView.setOnClickListener(this);
                break;
            }

            // Date stamps and named filter labels share one layout and holder; onBindViewHolder
            // fills them from different fields.
            case 2:
            case 12: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_date_stamp, null);
                view.setLayoutParams(params);
                DateStampHolder dateStampHolder = new DateStampHolder(view);
                holder = dateStampHolder;
                dateStampHolder.dateHolder.setOnClickListener(this);
                break;
            }

            case 9:
                // Every widget row reuses the invite widget's single root view, so it is first
                // detached from any earlier parent, since Android lets a view have only one
                // parent.
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout rootView = conversationInput.getRoot();
                if (null != rootView.getParent()) {
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                }
                rootView.setLayoutParams(relativeLayoutParams);
                RootViewHolder rootViewHolder = new RootViewHolder(rootView);
                holder = rootViewHolder;
                rootViewHolder.rootView.setOnClickListener(this);
                break;

            case 4: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_unread_messages_bar, null);
                view.setLayoutParams(params);
                UnreadBarHolder unreadBarHolder = new UnreadBarHolder(view);
                holder = unreadBarHolder;
                unreadBarHolder.unreadBar.setOnClickListener(this);
                break;
            }

            case 5:
            case 8: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_left_message_spotlight, null);
                view.setLayoutParams(params);
                // Spotlight rows get the whole screen width instead of the narrower content width.
                SpotlightSimpleViewHolder leftAlignedMessageView = new SpotlightSimpleViewHolder(view, AppGlobals.screenWidth);
                holder = leftAlignedMessageView;
                leftAlignedMessageView.profileImageView.setOnClickListener(this);
                leftAlignedMessageView.userNameView.setOnClickListener(this);
                leftAlignedMessageView.setMessageActionListener(this);
                break;
            }

            case 6:
            case 7: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_right_message_spotlight, null);
                view.setLayoutParams(params);
                SpotlightStatusViewHolder rightAlignedMessageView = new SpotlightStatusViewHolder(view, AppGlobals.screenWidth);
                holder = rightAlignedMessageView;
                rightAlignedMessageView.profileImageView.setOnClickListener(this);
                rightAlignedMessageView.userNameView.setOnClickListener(this);
                rightAlignedMessageView.setMessageActionListener(this);
                break;
            }

            case 14: {
                // Inactive messages get a bare view with no content, so they take up no visible
                // space in the list.
                View mainView = new View(parent.getContext());
                PlainChannelViewHolder plainChannelViewHolder = new PlainChannelViewHolder(mainView);
                holder = plainChannelViewHolder;
                break;
            }

            // Ama message layout.
            case 10:
            case 15: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_self_ama_message, null);
                view.setLayoutParams(params);
                // AMA rows use the same width as text message rows; self rows are used for the
                // user's own questions and answers.
                SelfAmaMessageViewHolder msgView = new SelfAmaMessageViewHolder(view, getContentWidth() + timeWidth + ResourceHelper.getDimensionValue(R.dimen.dp_10) * 2);
                holder = msgView;
                msgView.setMessageActionListener(this);
                break;
            }

            // Ama message layout.
            case 11:
            case 16: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_different_ama_message, null);
                view.setLayoutParams(params);
                OtherAmaMessageViewHolder msgView = new OtherAmaMessageViewHolder(view, getContentWidth() + timeWidth + ResourceHelper.getDimensionValue(R.dimen.dp_10) * 2);
                holder = msgView;
                msgView.setMessageActionListener(this);
                break;
            }
        }

        return holder;
    }


    // Clears the reactions container of a recycled message holder.
    private void resetReactionsContainer(RecyclerView.ViewHolder holder) {
        // Only BaseMessageViewHolder rows have a reactions container; the left margin is zeroed
        // because bindReactionsView writes margins into the params object the container holds.
        if (holder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder) holder).getReactionsContainer().removeAllViews();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((BaseMessageViewHolder) holder)
                    .getReactionsContainer().getLayoutParams();
            layoutParams.leftMargin = 0;
            ((BaseMessageViewHolder) holder).getReactionsContainer().setLayoutParams(layoutParams);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (null == payloads || payloads.size() <= 0) {
            onBindViewHolder(holder, position);
            return;
        }

        for (Object obj : payloads) {
            if (obj instanceof String) {
                Object chatObj = items.get(position);
                if (((String) obj).equalsIgnoreCase("unhighlight") && chatObj instanceof MessageData) {
                    MessageData messageData = (MessageData) chatObj;
                    switch (getItemViewType(position)) {
                        case 0:
                            RightAlignedMessageView postViewHolder = (RightAlignedMessageView) holder;
                            // For own posts the first flag is true for non-hidden messages and for
                            // hidden ones whose cached status is is_temp_failed, giving the split
                            // top and bottom bubble; any other hidden message gets the single
                            // bubble without a shadow.
                            applyBackground(messageData.isHidden()? (messageData.getCachedMessageStatus() != null && messageData.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed"))? true: false: true, false, true, postViewHolder.getBubbleView(), postViewHolder.getBubbleBottomView());
                            break;

                        case 1:
                            LeftAlignedMessageView statusViewHolder = (LeftAlignedMessageView) holder;
                            applyBackground(true, false, false, statusViewHolder.getBubbleView(), statusViewHolder.getBubbleBottomView());
                            break;

                        case 5:
                        case 8:
                            ((SpotlightSimpleViewHolder) holder).bubbleImageView.setImageResource(R.drawable.friends_chat);
                            break;

                        case 6:
                        case 7:
                            ((SpotlightStatusViewHolder) holder).bubbleImageView.setImageResource(R.drawable.mychat);
                            break;

                        case 10:
                        case 11:
                        case 15:
                        case 16: {
                            // Here the reply strip is chosen from a positive primary reply id and
                            // the self side from the current user's id in AppGlobals.currentUser.
                            boolean hasReplies = (((MessageData) chatObj).getPrimaryReplyId() > 0);
                            boolean isCurrentUserMessage = ((MessageData) chatObj).getUserId() == AppGlobals.currentUser.getUserId();

                            applyAmaBackground(hasReplies, (AmaMessageView) holder, isCurrentUserMessage, false);
                            break;
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            Object chatObj = items.get(position);
            Object previousChatObj = null;
            if(position > 0){
                previousChatObj = getItemAt(position-1);
            }
            // This default is replaced in every case that uses params.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (getItemViewType(position)) {
                case 0:
                    MessageData messageData = (MessageData) chatObj;
                    RightAlignedMessageView postViewHolder = (RightAlignedMessageView) holder;

                    postViewHolder.setMessageViewListener(this);
                    postViewHolder.setHighlightEnabled(highlightFlag);
                    FormattedReply text = null;
                    // Hidden messages take their text from the pending formatter and get no
                    // message listener; others use the posted formatter and report text events
                    // back here.
                    if(messageData.isHidden()){
                        text = textFormatterLive.getContent(messageData.getActionId());
                    }
                    else {
                        text = textFormatter.getContent(messageData.getActionId());
                        text.setMessageListener(this);
                    }
                    postViewHolder.bind(messageData, text);
                    postViewHolder.showProgress(false);

                    // Binding a text row hides the shared panel but leaves it attached to whatever
                    // bubble holds it.
                    featureMenu.setVisibility(View.GONE);
                    long actualMessageId = messageData.getMessageId();
                    params = (RelativeLayout.LayoutParams) postViewHolder.getBubbleView().getLayoutParams();
                    // For example two posts by user 42 in the same time group after a non-system
                    // post make the second one continuous, so its bubble loses its margins.
                    if (null != previousChatObj && previousChatObj instanceof MessageData && ((MessageData) previousChatObj).getUserId() == messageData.getUserId()
                            && ! ((MessageData) previousChatObj).getKind().isSystemMessage()
                            && DateUtils.isSameTimeGroup(((MessageData) previousChatObj).getTimestamp(), messageData.getTimestamp())) {
                        params.setMargins(0, 0, 0, 0);
                        postViewHolder.setContinuous(true);
                    } else {
                        postViewHolder.setContinuous(false);
                    }
                    postViewHolder.getBubbleView().setLayoutParams(params);
                    // The container is cleared before binding because bindReactionsContainer
                    // appends new count and replies views on each bind.
                    resetReactionsContainer(postViewHolder);
                    bindReactionsContainer(postViewHolder, messageData);
                    // Selection compares the server message id with selectedMessageId, so the
                    // setter must be given server ids.
                    applyBackground(messageData.isHidden()? (messageData.getCachedMessageStatus() != null && messageData.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed"))? true: false: true, actualMessageId == selectedMessageId, true, postViewHolder.getBubbleView(), postViewHolder.getBubbleBottomView());
                    break;

                case 1:
                    messageData = (MessageData) chatObj;
                    LeftAlignedMessageView leftAlignedMessageView = (LeftAlignedMessageView) holder;

                    leftAlignedMessageView.setMessageViewListener(this);
                    leftAlignedMessageView.setHighlightEnabled(highlightFlag);
                    text = textFormatter.getContent(messageData.getActionId());
                    text.setMessageListener(this);
                    leftAlignedMessageView.bind(messageData, text);
                    featureMenu.setVisibility(View.GONE);
                    actualMessageId = messageData.getMessageId();
                    params = (RelativeLayout.LayoutParams) leftAlignedMessageView.getBubbleView().getLayoutParams();
                    if (null != previousChatObj && previousChatObj instanceof MessageData && ((MessageData) previousChatObj).getUserId() == messageData.getUserId()
                            && ! ((MessageData) previousChatObj).getKind().isSystemMessage()
                            && DateUtils.isSameTimeGroup(((MessageData) previousChatObj).getTimestamp(), messageData.getTimestamp())) {
                        params.setMargins(0, 0, 0, 0);
                        leftAlignedMessageView.setContinuous(true);
                    } else {
                        leftAlignedMessageView.setContinuous(false);
                    }
                    leftAlignedMessageView.getBubbleView().setLayoutParams(params);
                    resetReactionsContainer(leftAlignedMessageView);
                    bindReactionsContainer(leftAlignedMessageView, messageData);
                    applyBackground(true, actualMessageId == selectedMessageId, false, leftAlignedMessageView.getBubbleView(), leftAlignedMessageView.getBubbleBottomView());
                    break;

                case 2:
                    IdComparator stamp = (IdComparator) chatObj;
                    DateStampHolder dateStampHolder = (DateStampHolder) holder;
                    // The stamp's id is formatted as a date, padded with three spaces on each
                    // side.
                    dateStampHolder.dateStamp.setText("   " + DateUtils.formatRelativeDate(stamp.getId()) + "   ");
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    dateStampHolder.dateHolder.setLayoutParams(params);
                    break;

                case 3:
                    messageData = (MessageData) chatObj;
                    SystemBarHolder systemBarHolder = (SystemBarHolder) holder;
                    text = textFormatter.getContent(messageData.getActionId());
                    systemBarHolder.systemText.setText(text);
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    params.setMargins(0, (int) AppGlobals.application.getResources().getDimension(R.dimen.margin_between_two_chats), 0, 0);
                    systemBarHolder.systemBar.setLayoutParams(params);
                    // onLongClick reads this holder back from the bar's tag to find the message's
                    // current position.
                    systemBarHolder.systemBar.setTag(R.id.holder, holder);
                    break;

                case 4:
                    ReadState stamp1 = (ReadState) chatObj;
                    UnreadBarHolder unreadBarHolder = (UnreadBarHolder) holder;
                    // The unread count is formatted into the unread_messages string and the bar
                    // gets a fixed height from resources.
                    unreadBarHolder.countText.setText(AppGlobals.application.getResources().getString(R.string.unread_messages, String.valueOf(stamp1.getUnreadCount())));
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) resources.getDimension(R.dimen.chat_unread_msg_bar_height));
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    params.setMargins(0, (int) AppGlobals.application.getResources().getDimension(R.dimen.margin_between_two_chats), 0, 0);
                    unreadBarHolder.unreadBar.setLayoutParams(params);
                    break;

                case 5:
                case 8:
                    MessageData data = (MessageData) chatObj;
                    SpotlightSimpleViewHolder leftAlignedMessageView1 = (SpotlightSimpleViewHolder) holder;

                    leftAlignedMessageView1.setSpotlightListener(this);
                    leftAlignedMessageView1.setHighlightEnabled(highlightFlag);

                    text = textFormatter.getContent(data.getActionId());
                    text.setMessageListener(this);
                    leftAlignedMessageView1.bind(data, text);
                    // Spotlight rows show selection by swapping the bubble image drawable instead
                    // of the background.
                    if (data.getMessageId() == selectedMessageId) {
                        leftAlignedMessageView1.bubbleImageView.setImageResource(R.drawable.friends_chat_selected);
                    } else {
                        leftAlignedMessageView1.bubbleImageView.setImageResource(R.drawable.friends_chat);
                    }
                    resetReactionsContainer(leftAlignedMessageView1);
                    bindReactionsContainer(leftAlignedMessageView1, data);
                    // Spotlight rows express grouping with top padding on the content view: the
                    // continuous-chat gap inside a group and the full gap between two chats
                    // otherwise.
                    if (null != previousChatObj && previousChatObj instanceof MessageData && ((MessageData) previousChatObj).getUserId() == data.getUserId()
                            && ! ((MessageData) previousChatObj).getKind().isSystemMessage()
                            && DateUtils.isSameTimeGroup(((MessageData) previousChatObj).getTimestamp(), data.getTimestamp()))  {
                        leftAlignedMessageView1.contentView.setPadding(0, (int) resources.getDimension(R.dimen.margin_between_continuous_chats), 0, 0);
                    } else {
                        leftAlignedMessageView1.contentView.setPadding(0, (int) resources.getDimension(R.dimen.margin_between_two_chats), 0, 0);
                    }

                    leftAlignedMessageView1.getMessageContainer().setTag(R.id.holder, leftAlignedMessageView1);
                    break;

                case 6:
                case 7:
                    data = (MessageData) chatObj;
                    SpotlightStatusViewHolder rightAlignedMessageView1 = (SpotlightStatusViewHolder) holder;

                    rightAlignedMessageView1.setHighlightEnabled(highlightFlag);
                    rightAlignedMessageView1.setSpotlightListener(this);
                    // As with own posts, hidden spotlight messages use the pending formatter and
                    // get no message listener.
                    if(data.isHidden()){
                        text = textFormatterLive.getContent(data.getActionId());
                        rightAlignedMessageView1.bind(data, text);
                    }
                    else {
                        text = textFormatter.getContent(data.getActionId());
                        text.setMessageListener(this);
                        rightAlignedMessageView1.bind(data, text);
                    }
                    rightAlignedMessageView1.showProgress(false);
                    resetReactionsContainer(rightAlignedMessageView1);
                    bindReactionsContainer(rightAlignedMessageView1, data);
                    if (data.getMessageId() == selectedMessageId) {
                        rightAlignedMessageView1.bubbleImageView.setImageResource(R.drawable.mychat_selected);
                    } else {
                        rightAlignedMessageView1.bubbleImageView.setImageResource(R.drawable.mychat);
                    }
                    if (null != previousChatObj && previousChatObj instanceof MessageData && ((MessageData) previousChatObj).getUserId() == data.getUserId()
                            && ! ((MessageData) previousChatObj).getKind().isSystemMessage()
                            && DateUtils.isSameTimeGroup(((MessageData) previousChatObj).getTimestamp(), data.getTimestamp()))  {
                        rightAlignedMessageView1.contentView.setPadding(0, (int) resources.getDimension(R.dimen.margin_between_continuous_chats), 0, 0);
                    } else {
                        rightAlignedMessageView1.contentView.setPadding(0, (int) resources.getDimension(R.dimen.margin_between_two_chats), 0, 0);
                    }

                    rightAlignedMessageView1.getMessageContainer().setTag(R.id.holder, rightAlignedMessageView1);
                    break;

                case 9:
                    messageData = (MessageData) chatObj;
                    RootViewHolder rootViewHolder = (RootViewHolder) holder;
                    // The invite widget is given a fixed dp_335 by dp_126 size with a small left
                    // margin and the usual gap above it.
                    params = new RelativeLayout.LayoutParams((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_335),
                            (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_126));
                    int marginTop = (int) AppGlobals.application.getResources().getDimension(R.dimen.margin_between_two_chats);
                    params.setMargins((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5), marginTop, 0, 0);
                    rootViewHolder.rootView.setLayoutParams(params);
                    rootViewHolder.rootView.setTag(R.id.holder, holder);
                    break;

                case 10:
                case 11:
                case 15:
                case 16: {
                    messageData = (MessageData) chatObj;
                    boolean isSender = messageData.getUserId() == currentUserId;

                    AmaMessageView amaMessageView = (AmaMessageView) holder;
                    // AMA holders are cleared first because a recycled holder may still show
                    // another question's reply.
                    amaMessageView.reset();
                    // The author must be in the entity cache, as the result is used without a null
                    // check.
                    UserData userData = CachedEntityGetter.getInstance().getUserData(messageData.getUserId());
                    amaMessageView.setUserInfo(userData.getUserId(), userData.getFullName());
                    amaMessageView.setUserData(userData);
                    amaMessageView.setAmaActionListener(this);

                    // The reply shown under a question is looked up from the message's primary
                    // reply id.
                    ReplyData replyData = CachedEntityGetter.getInstance().getReplyData(messageData.getPrimaryReplyId());

                    // Set the text of the message.
                    FormattedBaseMessage formattedText = textFormatter.getContent(messageData.getActionId());
                    formattedText.setMessageListener(this);
                    amaMessageView.bindMessage(messageData, formattedText, highlightFlag, this);

                    if (null != replyData) {
                        UserData replyUserData = CachedEntityGetter.getInstance().getUserData(replyData.getUserId());
                        amaMessageView.setReplyUserInfo(replyUserData.getUserId(), replyUserData.getFullName());
                        amaMessageView.setReplyUserData(replyUserData);
                        FormattedBaseMessage formattedReplyText = textFormatterAlt.getContent(replyData.getActionId());
                        formattedReplyText.setMessageListener(this);
                        amaMessageView.bindReply(replyData, formattedReplyText, highlightFlag, this);
                    } else {
                        // With no reply, the reply section is hidden and its user info cleared so
                        // a recycled holder does not show the previous question's answerer.
                        amaMessageView.hideReply();
                        amaMessageView.setReplyUserInfo(0, "");
                        amaMessageView.setReplyUserData(null);
                    }
                    bindReactionsContainer(amaMessageView, messageData);
                    // The reply strip is colored whenever a reply was found in the cache, and
                    // isSender picks the self or friend drawables.
                    boolean hasReplies = (null == replyData? false: true);
                    applyAmaBackground(hasReplies, amaMessageView, isSender, messageData.getMessageId() == selectedMessageId);
                    amaMessageView.getReactionsContainer().setTag(R.id.holder, holder);
                    break;
                }

                case 12:
                    NamedCount stampFilter = (NamedCount) chatObj;
                    DateStampHolder filterStampHolder = (DateStampHolder) holder;
                    // Named labels show their label text with two spaces on each side, in the same
                    // holder as date stamps.
                    filterStampHolder.dateStamp.setText(TextUtils.concat("  ", stampFilter.getLabel(), "  "));
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    filterStampHolder.dateHolder.setLayoutParams(params);
                    break;

                case 13:
                    LiveSpotlight liveSpotlight = (LiveSpotlight) chatObj;
                    LiveSpotlightViewHolder liveSpotlightViewHolder = (LiveSpotlightViewHolder) holder;
                    ImageUtil.loadImage(liveSpotlight.getImageUrl(), liveSpotlightViewHolder.imageView, true);
                    // The live count is formatted with the US locale into the x_live string.
                    liveSpotlightViewHolder.countView.setText(String.format(Locale.US, ResourceHelper.getStringValue(R.string.x_live), liveSpotlight.getCount()));
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hidden messages get no reactions view at all.
     */
    private void bindReactions(LinearLayout parentView, MessageData messageData) {
        if (! messageData.isHidden()) {
            bindReactionsView(messageData, parentView);
        }
    }


    /**
     * On a cache miss the view is built, refreshed once and stored; a cache hit returns the stored
     * view without refreshing it.
     */
    private MessageReactionsView getReactionsView(MessageData messageData) {
        MessageReactionsView view = reactionsCache.get(messageData.getMessageId());
        if (null == view) {
            view = createReactionsView(messageData);
            view.refresh();
            reactionsCache.put(messageData.getMessageId(), view);
        }
        return view;
    }


    /**
     * Available width is the screen minus 10 dp, and a further 55 dp for non-spotlight messages;
     * at 3x density a 1080 px screen gives 1080 - 30 - 165 = 885 px. The view is tied to the
     * message id and the view source name.
     */
    private MessageReactionsView createReactionsView(MessageData messageData) {
        int availableWidth = AppGlobals.screenWidth - ResourceHelper.getDimensionValue(R.dimen.dp_10);
        if (! messageData.hasSpotlight()) {
            availableWidth -= ResourceHelper.getDimensionValue(R.dimen.dp_55);
        }
        MessageReactionsView view = new MessageReactionsView(getActivity(), availableWidth);
        view.setLastLineBuffer(2);
        view.setEntity(messageData.getMessageId());
        view.setViewSourceName(viewSourceName);
        return view;
    }


    /**
     * Channel view rows use the mychat drawables and others the friends_chat drawables. When the
     * first flag is true, the bubble and the shadow view get matching top and bottom halves; when
     * it is false, the bubble gets one whole drawable and the shadow view's background is cleared.
     * The selected flag picks the selected variant of each.
     */
    private void applyBackground(boolean isLeftAlignedMsg, boolean isSelectedMsg, boolean isChannelView, View bubbleView, View shadowView) {
        if (isChannelView) {
            if (isLeftAlignedMsg) {
                if (isSelectedMsg) {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.mychat_top_half_selected));
                    shadowView.setBackground(resources.getDrawable(R.drawable.mychat_bottom_half_selected));
                } else {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.mychat_top_half));
                    shadowView.setBackground(resources.getDrawable(R.drawable.mychat_bottom_half));
                }
            } else {
                if (isSelectedMsg) {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.mychat_selected));
                    shadowView.setBackground(null);
                } else {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.mychat));
                    shadowView.setBackground(null);
                }
            }
        } else {
            if (isLeftAlignedMsg) {
                if (isSelectedMsg) {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.friends_chat_top_half_selected));
                    shadowView.setBackground(resources.getDrawable(R.drawable.friends_chat_bottom_half_selected));
                } else {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.friends_chat_top_half));
                    shadowView.setBackground(resources.getDrawable(R.drawable.friends_chat_bottom_half));
                }
            } else {
                if (isSelectedMsg) {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.friends_chat_selected));
                    shadowView.setBackground(null);
                } else {
                    bubbleView.setBackground(resources.getDrawable(R.drawable.friends_chat));
                    shadowView.setBackground(null);
                }
            }
        }
    }


    /**
     * The self flag here picks mychat over friends_chat drawables for the top and bottom views.
     * With a reply, the middle reply view gets a flat color that is lighter when unselected;
     * without one, its background is cleared.
     */
    private void applyAmaBackground(boolean hasReplies, AmaMessageView holder, boolean isLeftAlignedMsg, boolean isSelectedMsg) {
        if (hasReplies) {
            if (isLeftAlignedMsg) {
                if (isSelectedMsg) {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.mychat_top_half_selected));
                    holder.getReplyView().setBackgroundColor(resources.getColor(R.color.color_cfeded));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.mychat_bottom_half_selected));
                } else {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.mychat_top_half));
                    holder.getReplyView().setBackgroundColor(resources.getColor(R.color.color_e6f6f6));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.mychat_bottom_half));
                }
            } else {
                if (isSelectedMsg) {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.friends_chat_top_half_selected));
                    holder.getReplyView().setBackgroundColor(resources.getColor(R.color.color_e6e7e7));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.friends_chat_bottom_half_selected));
                } else {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.friends_chat_top_half));
                    holder.getReplyView().setBackgroundColor(resources.getColor(R.color.color_f4f6f6));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.friends_chat_bottom_half));
                }
            }
        } else {
            if (isLeftAlignedMsg) {
                if (isSelectedMsg) {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.mychat_top_half_selected));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.mychat_bottom_half_selected));
                    holder.getReplyView().setBackground(null);
                } else {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.mychat_top_half));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.mychat_bottom_half));
                    holder.getReplyView().setBackground(null);
                }
            } else {
                if (isSelectedMsg) {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.friends_chat_top_half_selected));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.friends_chat_bottom_half_selected));
                    holder.getReplyView().setBackground(null);
                } else {
                    holder.getTopView().setBackground(resources.getDrawable(R.drawable.friends_chat_top_half));
                    holder.getBottomView().setBackground(resources.getDrawable(R.drawable.friends_chat_bottom_half));
                    holder.getReplyView().setBackground(null);
                }
            }
        }
    }


    /**
     * Reactions go in first at index 0, then the counts and replies views are appended. The
     * container then gets fresh full-width params, which replaces the params object whose margins
     * bindReactionsView changed.
     */
    private void bindReactionsContainer(BaseMessageViewHolder holder, MessageData messageData) {
        bindReactions(holder.getReactionsContainer(), messageData);
        bindRepliesView(messageData, holder.getReactionsContainer());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.getReactionsContainer().setLayoutParams(params);
    }


    /**
     * A new counts view and a new replies view are built on every bind rather than cached. The
     * replies view is added only when bindReplies reports it has something to show; its width is
     * the screen minus 10 dp for spotlight messages, otherwise the content width plus the time
     * column.
     */
    private void bindRepliesView(MessageData data, LinearLayout containerLayout){
        if (! data.isHidden()) {
            int availableReplyWidth = data.hasSpotlight()? AppGlobals.screenWidth - ResourceHelper.getDimensionValue(R.dimen.dp_10): getContentWidth() + timeWidth;
            ReactionsRepliesCountView reactionsRepliesCountView = new ReactionsRepliesCountView(this.getActivity());
            reactionsRepliesCountView.setAllReactionsCountViewInterface(this);
            reactionsRepliesCountView.setData(data);
            reactionsRepliesCountView.refresh();

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_15);
            params1.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
            reactionsRepliesCountView.setLayoutParams(params1);
            containerLayout.addView(reactionsRepliesCountView);

            RepliesView baseRepliesView = new RepliesView(this.getActivity(), availableReplyWidth);
            baseRepliesView.setBaseRepliesViewInterfactionInterface(this);
            baseRepliesView.setData(data);
            if(baseRepliesView.bindReplies()) {
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(baseRepliesView.getAvailableWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_15);
                params2.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
                params2.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_15);
                baseRepliesView.setLayoutParams(params2);
                containerLayout.addView(baseRepliesView);
            }
        }
    }


    private void bindReactionsView(MessageData messageData, LinearLayout containerLayout) {
        MessageReactionsView holder = getReactionsView(messageData);
        // These are the container's own params; they are changed here and handed to the reactions
        // view, so the container and the view share one params object until bindReactionsContainer
        // replaces the container's.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
        params.topMargin = (int) resources.getDimension(R.dimen.dp_5);
        if (null != holder) {
            holder.setmListener(this);
            params.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
            holder.setLayoutParams(params);
            // A cached reactions view may still sit in another row's container, so it is detached
            // from its old parent before being added at the top here.
            removeReactionsView(containerLayout, holder);
            containerLayout.addView(holder, 0);
        }
    }


    /**
     * Removes any child with the reactions grid container id, then detaches the given view from
     * whatever parent it has.
     */
    private void removeReactionsView(LinearLayout containerLayout, MessageReactionsView include) {
        View view = containerLayout.findViewById(R.id.reactions_grid_container);
        if (null != view) {
            containerLayout.removeView(view);
        }
        if (null != include && null != include.getParent()) {
            ((ViewGroup) include.getParent()).removeView(include);
        }
    }


    /**
     * Inserts the header row at pos; refreshHeader updates its count later only when it sits at
     * index 0.
     */
    public void addLiveSpotlight(int pos, LiveSpotlight liveSpotlight) {
        insertItem(pos, liveSpotlight);
    }


    /* Message related CRUD methods - Starts here */
    public void insertMessageAt(int position, MessageData messageData) {
        // The message is indexed first, then inserted; position must lie between 0 and the item
        // count or insertItem throws.
        messagesById.put(messageData.getMessageId(), messageData);
        insertItem(position, messageData);
    }


    /**
     * Indexes and appends the message and returns its new index, which is the last position.
     */
    public int appendMessage(MessageData messageData) {
        messagesById.put(messageData.getMessageId(), messageData);
        int index = appendItem(messageData);
        return index;
    }


    public void addItemAt(int index, Object obj) {
        insertItem(index, obj);
    }


    public void insertItem(int index, Object item) {
        // Inserting shifts later rows down by one; notifyItemInserted lets the RecyclerView
        // animate just this row.
        items.add(index, item);
        notifyItemInserted(index);
    }


    /**
     * Does not take the row out of items. The message's status becomes deleted, it leaves the id
     * index, and its row is rebound through notifyItemChanged with its index in items.
     */
    public void removeMessage(long messageId) {
        try {
            Object obj = getMessageById(messageId);
            if (obj instanceof MessageData) {
                ((MessageData) obj).setStatus("deleted");
                messagesById.remove(messageId);
                notifyItemChanged(items.indexOf(obj));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes the row by position only; a message removed this way stays in messagesById.
     */
    public void removeItemAt(int index) {
        items.remove(index);
        notifyItemRemoved(index);
    }


    /**
     * Finds the row with equals through items.indexOf and returns false when it is not present.
     */
    public boolean removeItem(Object object) {
        int index = items.indexOf(object);
        if (index >= 0) {
            removeItemAt(index);
            return true;
        }
        return false;
    }


    /**
     * Appends at the end and returns the new last index, so the first object appended to an empty
     * list returns 0.
     */
    private int appendItem(Object newMessage) {
        items.add(newMessage);
        int index = items.size() - 1;
        notifyItemInserted(index);

        return index;
    }


    /* Message related CRUD methods - Ends here */
    public boolean removeHeaderIfMatch(long lastId) {
        // Drops a leading date stamp that falls on the same day as lastId, for example a stamp for
        // a given day when lastId is a later time on that same day; a first row of any other kind
        // is kept.
        Object obj = getItemAt(0);
        if (obj instanceof IdComparator && DateUtils.isSameDay(((IdComparator) obj).getId(), lastId)) {
            removeItemAt(0);
            return true;
        }
        return false;
    }


    /**
     * Membership is by server message id through the index, not by scanning rows.
     */
    public boolean containsMessage(MessageData msgData) {
        return messagesById.containsKey(msgData.getMessageId());
    }


    /**
     * Returns -1 when the id is not indexed or its object is no longer in items, and logs that
     * case.
     */
    public int indexOfMessage(long messageId) {
        int index = -1;
        Object chatObj = messagesById.get(messageId);
        if (chatObj != null) {
            index = items.indexOf(chatObj);
        }
        if (index < 0) {
            Log.d(getClass().getName(), "indexOf: messageId: " + messageId + ", chatObj: " + chatObj + ", index: " + index);
        }
        return index;
    }


    /**
     * Returns -1 when the marker is not in the list.
     */
    public int indexOfUnreadMarker() {
        return items.indexOf(unreadMarker);
    }


    /* Unread marker related CRUD methods - Starts here */
    public void insertUnreadMarker(int position, long messageId, long lastMessageId, int unreadCount) {
        // Removing the existing unread marker so that the latest one can be inserted.
        if(removeUnreadMarker()){
            // Removing the old marker shifts the rows below it up one, so the requested position
            // is lowered by one; for example with the marker at 3 and a request for 10, it is
            // inserted at 9.
            position = position - 1;
        }
        // The marker's fields are updated even when a negative position means it is not put back
        // into the list.
        unreadMarker.setMessageId(messageId);
        unreadMarker.setLastSentAt(lastMessageId);
        unreadMarker.setUnreadCount(unreadCount);

        if (position >= 0) {
            insertItem(position, unreadMarker);
        }
    }


    /**
     * Changes the marker in place without notifying, so the bar shows the new count only at its
     * next bind.
     */
    public void updateUnreadMarker(long messageId, int unreadCount) {
        if (null != unreadMarker) {
            unreadMarker.setMessageId(messageId);
            unreadMarker.setUnreadCount(unreadCount);
        }
    }


    public boolean removeUnreadMarker() {
        return removeItem(unreadMarker);
    }
    /* Unread marker related CRUD methods - Ends here */


    public long getNextMessageId(int position) {
        // Returns the id of the message that a row stands for. For a hidden message it steps back
        // over non-message rows to the nearest earlier message and takes that one even if it is
        // hidden; if position reaches 0 first, the hidden message's own id is used. Unread markers
        // give their stored id. A date stamp gives the id of the following message, skipping one
        // unread marker, or 0 if no message follows. Anything else, or a stamp in the last row,
        // gives -1.
        if (position >= 0) {
            Object messageObj = getItemAt(position);

            if (messageObj instanceof MessageData) {
                MessageData messageData = (MessageData) messageObj;
                // For example a hidden message at 5, a date stamp at 4 and a message at 3: row 4
                // is skipped, position drops to 4, and row 3's id is returned.
                while (messageData.isHidden() && position > 0) {
                    messageObj = getItemAt(position - 1);
                    if (messageObj instanceof MessageData) {
                        messageData = (MessageData) messageObj;
                        break;
                    }
                    position--;
                }
                return messageData.getMessageId();
            } else if (messageObj instanceof ReadState) {
                return ((ReadState) messageObj).getMessageId();
            } else if (messageObj instanceof IdComparator) {
                if (position < getItemCount() - 1) {
                    Object nextObj = getItemAt(position + 1);
                    if ((nextObj instanceof ReadState) && (position < getItemCount() - 2)) {
                        nextObj = getItemAt(position + 2);
                    }
                    return (nextObj instanceof MessageData) ? ((MessageData) nextObj).getMessageId() : 0;
                }
            }
        }
        return -1;
    }


    /**
     * Same walk as getNextMessageId but returning the message's getPosition value; unread marker
     * rows have no branch here and give -1.
     */
    public int getNextMessageLastId(int position) {
        if (position >= 0) {
            Object messageObj = getItemAt(position);

            if (messageObj instanceof MessageData) {
                MessageData messageData = (MessageData) messageObj;
                while (messageData.isHidden() && position > 0) {
                    messageObj = getItemAt(position - 1);
                    if (messageObj instanceof MessageData) {
                        messageData = (MessageData) messageObj;
                        break;
                    }
                    position--;
                }
                return messageData.getPosition();
            } else if (messageObj instanceof IdComparator) {
                if (position < getItemCount() - 1) {
                    Object nextObj = getItemAt(position + 1);
                    if ((nextObj instanceof ReadState) && (position < getItemCount() - 2)) {
                        nextObj = getItemAt(position + 2);
                    }
                    return (nextObj instanceof MessageData) ? ((MessageData) nextObj).getPosition(): 0;
                }
            }
        }
        return -1;
    }


    public String getSectionLabel(boolean isSpotlightView, int position, boolean hasSpotlightEnded) {
        // In a spotlight view, a row that is not a named label gives the ended-spotlight text once
        // the spotlight has ended, and otherwise is labelled from the row just above it. Messages
        // and date stamps give a relative date, named labels their label, and anything else null.
        if (position >= 0) {
            Object messageObj = getItemAt(position);
            if (isSpotlightView && (! (messageObj instanceof NamedCount))) {
                if (hasSpotlightEnded) {
                    return ResourceHelper.getStringValue(R.string.ended_spotlight);
                } else if (position >= 1) {
                    messageObj = getItemAt(position - 1);
                }
            }
            if (messageObj instanceof MessageData) {
                return DateUtils.formatRelativeDate(((MessageData) messageObj).getTimestamp());
            } else if (messageObj instanceof IdComparator) {
                return DateUtils.formatRelativeDate(((IdComparator) messageObj).getId());
            } else if (messageObj instanceof NamedCount) {
                return ((NamedCount) messageObj).getLabel();
            }
        }
        return null;
    }


    public boolean isDateStampAt(int index) {
        // True only for a non-negative index holding an IdComparator; out-of-range indexes give
        // false because getItemAt returns null.
        return (index >= 0) && (getItemAt(index) instanceof IdComparator);
    }


    /**
     * Compared with each message's server id during binding; the setter does not notify, so rows
     * change only when rebound.
     */
    private long selectedMessageId;
    public void setSelectedMessageId(long selectedMessageId) {
        this.selectedMessageId = selectedMessageId;
    }


    /**
     * The host is told a menu was requested before anything else. If the menu is animating or
     * attached, this call closes it; otherwise, for a non-hidden message, the panel is aligned to
     * the bottom-left when isReverseChat is true and to the bottom-right when false.
     */
    private void showFeatureMenu(ViewGroup parentView, boolean isReverseChat, MessageData messageData, ImageView anchorView) {
        ChatActionListener listener = getListener();
        if (null != listener) {
            listener.onFeatureMenuRequested();
        }
        if (animating || isFeatureMenuShown()) {
            hideFeatureMenu();
        } else if (! messageData.isHidden()) {
            long messageId = messageData.getMessageId();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (isReverseChat) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                featureMenu.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                featureMenu.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }
            // The conversation must be in the entity cache, as its data is used without a null
            // check.
            if (CachedEntityGetter.getInstance().getConversationData(conversationId).getPermission().isFeatured()) {
                featureIcon.setVisibility(View.VISIBLE);
                int drawableId = messageData.isFeatured()? R.drawable.panel_featured_icon: R.drawable.panel_feature_icon;
                featureIcon.setImageResource(drawableId);
            } else {
                featureIcon.setVisibility(View.GONE);
            }

            layoutParams.leftMargin = (int) resources.getDimension(R.dimen.dp_8);
            layoutParams.rightMargin = (int) resources.getDimension(R.dimen.dp_8);
            featureMenu.setLayoutParams(layoutParams);
            // The panel is detached from any earlier bubble before joining this one.
            if (null != featureMenu.getParent()) {
                ((ViewGroup) featureMenu.getParent()).removeView(featureMenu);
            }
            // Both tags are set before the panel is attached, so its buttons read this message's
            // id from the first frame.
            featureMenu.setTag(messageId);
            shareIcon.setTag(messageId);
            parentView.addView(featureMenu);
            Animation animation = AnimationUtils.loadAnimation(parentView.getContext(), R.anim.expand_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // animating stays true until the expand animation ends, and the host hears
                    // onFeatureMenuShown only then.
                    animating = true;
                    featureMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    ChatActionListener listener = getListener();
                    if (null != listener) {
                        listener.onFeatureMenuShown();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            featureMenu.startAnimation(animation);
            // Only spotlight rows pass an anchor; the self drawable pair is chosen when the
            // message was written by the current user.
            if (null != anchorView) {
                expandedAnchorView = anchorView;
                expandedAnchorSelected = messageData.getUserId() == AppGlobals.currentUser.getUserId();
                showAnchorSelected();
            }
        }
    }


    /**
     * The share permission was decided in the constructor from the original id and is not checked
     * again here.
     */
    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }


    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }


    /**
     * Stored weakly, so a listener with no other strong reference can disappear and callbacks then
     * stop.
     */
    public void setChatActionListener(ChatActionListener listener) {
        listenerRef = new WeakReference<ChatActionListener>(listener);
    }


    private boolean isFeatureMenuShown() {
        // Attached counts as shown even when hidden, which is why binding text rows, which only
        // hides it, does not make this false.
        return (featureMenu.getVisibility() == View.VISIBLE) || (null != featureMenu.getParent());
    }


    /**
     * Hides and detaches the panel and restores any spotlight anchor, but keeps the tag so
     * handlers can still read the message id afterwards.
     */
    public void hideFeatureMenu() {
        featureMenu.setVisibility(View.GONE);
        if (null != featureMenu.getParent()) {
            ((ViewGroup) featureMenu.getParent()).removeView(featureMenu);
        }
        clearAnchorSelected();
    }


    private void showAnchorSelected() {
        if (null != expandedAnchorView) {
            // Uses the selected drawable of the pair chosen when the menu was shown.
            expandedAnchorView.setImageResource(expandedAnchorSelected? R.drawable.mychat_selected: R.drawable.friends_chat_selected);
        }
    }


    private void clearAnchorSelected() {
        if (null != expandedAnchorView) {
            // The anchor reference is cleared, so a second call does nothing.
            expandedAnchorView.setImageResource(expandedAnchorSelected? R.drawable.mychat: R.drawable.friends_chat);
            expandedAnchorView = null;
        }
    }


    public void refreshHeader() {
        // Only a LiveSpotlight in the first row is refreshed, with the live count taken from the
        // cached conversation data.
        Object obj = getItemAt(0);
        if (obj instanceof LiveSpotlight) {
            ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId);
            ((LiveSpotlight) obj).setCount(conversationData.getLiveSpotlightCount());
            notifyItemChanged(0);
        }
    }


    /**
     * This callback and the next two open the message's details in replies mode.
     */
    @Override
    public void onReplyClicked(long replyId, long messageId) {
        onReactionSelected(messageId, AppGlobals.DETAILS_MODE_REPLIES);
    }


    @Override
    public void onRepliesContainerClicked(long messageId) {
        onReactionSelected(messageId, AppGlobals.DETAILS_MODE_REPLIES);
    }


    @Override
    public void onRepliesClick(long messageId) {
        onReactionSelected(messageId, AppGlobals.DETAILS_MODE_REPLIES);
    }


    @Override
    public void onReactionsClick(long messageId, long entityId) {
        notifyReactionsClick(messageId, entityId);
    }


    /**
     * Holds the unread bar and its count label; the bar's click is handled in onClick as a stamp
     * tap.
     */
    public static class UnreadBarHolder extends RecyclerView.ViewHolder {
        public LinearLayout unreadBar;
        public TextView countText;

        public UnreadBarHolder(View itemView) {
            super(itemView);
            unreadBar = (LinearLayout) itemView.findViewById(R.id.unread_msg_bar);
            countText = (TextView) itemView.findViewById(R.id.unread_msg_count_tv);
        }
    }


    /**
     * Wraps the invite widget's root view; the root_view lookup runs on the view passed in.
     */
    public static class RootViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;

        public RootViewHolder(View itemView) {
            super(itemView);
            rootView = (RelativeLayout) itemView.findViewById(R.id.root_view);
        }
    }


    /**
     * It contains the system messages related stuff.
     */
    public static class SystemBarHolder extends RecyclerView.ViewHolder {
        /**
         * The bar is tagged with its holder when bound so onLongClick can find the row.
         */
        public LinearLayout systemBar;
        public TextView systemText;

        public SystemBarHolder(View itemView) {
            super(itemView);
            systemBar = (LinearLayout) itemView.findViewById(R.id.system_msg_bar);
            systemText = (TextView) itemView.findViewById(R.id.system_msg_text);
        }
    }


    /**
     * Used for both date stamps and named labels; the stamp text is shown in a Button.
     */
    public static class DateStampHolder extends RecyclerView.ViewHolder {
        public LinearLayout dateHolder;
        public Button dateStamp;

        public DateStampHolder(View itemView) {
            super(itemView);
            dateHolder = (LinearLayout) itemView.findViewById(R.id.date_holder);
            dateStamp = (Button) itemView.findViewById(R.id.date_stamp);
        }
    }
}
