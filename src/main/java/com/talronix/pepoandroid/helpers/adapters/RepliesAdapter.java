/*
 * Drives a RecyclerView for one message's detail screen: header rows at the top of a single list
 * (the focused message, and for an embedded video its video entity ahead of it), followed by
 * replies. Rows live in an ordered list plus a map from message id to item, used to skip
 * duplicates and find positions, while insertOffset records how many header rows precede the
 * replies so older pages go just below them. Binding the message row stores its holder in
 * currentHolder, which the tag, location, replies-text and reactions helpers then change, moving
 * their shared views into whichever holder is current. Clicks, reaction events and link taps from
 * formatted content are forwarded to one ReplyListener. Images load through the Volley image
 * loader, and oversized bitmaps are scaled on a background executor before display.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.customview.EditTag.TagLayout;
import com.talronix.pepoandroid.customview.messageview.ReactionsRepliesCountView;
import com.talronix.pepoandroid.customview.reactions.SingleLineReactionsView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.PendingMessageContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.ReplyContentProvider;
import com.talronix.pepoandroid.helpers.postmessage.MessageSender;
import com.talronix.pepoandroid.helpers.postmessage.MessageSenderProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.CircularProgressBar;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.MessageExtendedData;
import com.talronix.pepoandroid.pojos.chat.ReactionList;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter is itself the click listener for row views and the callback target for the reactions
 * views and formatted text, so these events pass through it before reaching ReplyListener.
 */
public class RepliesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, SingleLineReactionsView.ReactionListener, ReactionsRepliesCountView.OnReactionsCountClickListener, FormattedBaseMessage.MessageListener {

    /**
     * Callbacks to the hosting screen; reply ids come from a reply_id view tag or the bound
     * ReplyData, and user ids from the user_id tag set during binding.
     */
    public interface ReplyListener {
        void onUserClick(int userId);

        void onMoreOptions(long replyId);

        void onMediaClick(long replyId);

        void onReportAbuse(long replyId);

        void onShowAllReactions(long messageId);

        void onAddReaction(long messageId);

        void onReactionsClick(long messageId, long userId);

        void onLinkTracked(String url, String title, String domain);
    }

    /**
     * Holder for a reply row (view type 2); its outer layout gets the adapter as click listener
     * once at creation, while per-reply tags and listeners are set again on every bind.
     */
    public static class ReplyViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout outerLayout;
        public RelativeLayout sideLayout;
        public LinearLayout contentLayout;
        public FrameLayout videoView;
        public FrameLayout verifiedBadge;
        public ImageView imageView, playButton;
        public CircleImageView profileImage;
        public TextView userNameText, timeText, captionText, locationText, contentText;
        private RelativeLayout moreOptionsLayout;
        private ImageView moreOptionsButton;
        private ImageView reportAbuseButton;
        private FrameLayout overlay, statusTextView;
        /**
         * Id of the reply last bound into this holder, written in onBindViewHolder.
         */
        private long replyId;
        private int replyIndex;

        public ReplyViewHolder(View itemView) {
            super(itemView);
            outerLayout = (LinearLayout) itemView.findViewById(R.id.reply_outer_ll);
            sideLayout = (RelativeLayout) itemView.findViewById(R.id.reply_side_rl);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.reply_content_ll);
            videoView = (FrameLayout) itemView.findViewById(R.id.reply_video_view);
            imageView = (ImageView) itemView.findViewById(R.id.reply_image);
            playButton = (ImageView) itemView.findViewById(R.id.reply_play_button);
            contentText = (TextView) itemView.findViewById(R.id.reply_content_text);
            userNameText = (TextView) itemView.findViewById(R.id.reply_content_user);
            locationText = (TextView) itemView.findViewById(R.id.reply_content_location);
            timeText = (TextView) itemView.findViewById(R.id.reply_time);
            captionText = (TextView) itemView.findViewById(R.id.reply_caption);
            verifiedBadge = (FrameLayout) itemView.findViewById(R.id.verified_badge_view);
            profileImage = (CircleImageView) itemView.findViewById(R.id.reply_profile_img);
            overlay = (FrameLayout) itemView.findViewById(R.id.message_overlay);
            statusTextView = (FrameLayout) itemView.findViewById(R.id.message_status_text);
            moreOptionsLayout = (RelativeLayout) itemView.findViewById(R.id.more_options_rl);
            moreOptionsButton = (ImageView) itemView.findViewById(R.id.more_options);
            reportAbuseButton = (ImageView) itemView.findViewById(R.id.report_abuse);
        }

        public void setReplyIndex(int replyIndex) {
            this.replyIndex = replyIndex;
        }
    }


    /**
     * Holder for the focused message row (view type 0); mainLayout is also the container into
     * which the tags, replies-text and reactions count views are inserted.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mainLayout;
        public LinearLayout innerLayout;
        public RelativeLayout sideLayout;
        public FrameLayout verifiedBadge;
        public FrameLayout webLinkContainer;
        public ImageView profileImage;
        public TextView userNameText, timeText, messageText, locationText;
        private TextView webLinkTitle, webLinkDesc, webLinkDomain;

        public ImageView webLinkImage;

        public MessageViewHolder(View itemView) {
            super(itemView);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.message_content_main_linear_layout);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.message_content_inner_layout);
            sideLayout = (RelativeLayout) itemView.findViewById(R.id.message_content_side_layout);
            webLinkContainer = (FrameLayout) itemView.findViewById(R.id.web_link_meta_container_fl);
            profileImage = (ImageView) itemView.findViewById(R.id.message_content_profile_img);
            verifiedBadge = (FrameLayout) itemView.findViewById(R.id.verified_badge_view);
            userNameText = (TextView) itemView.findViewById(R.id.message_content_user_name);
            locationText = (TextView) itemView.findViewById(R.id.message_content_location);
            timeText = (TextView) itemView.findViewById(R.id.message_content_time);
            messageText = (TextView) itemView.findViewById(R.id.message_content_message);
            webLinkTitle = (TextView) itemView.findViewById(R.id.web_link_meta_info_title);
            webLinkDesc = (TextView) itemView.findViewById(R.id.web_link_meta_info_desc);
            webLinkDomain = (TextView) itemView.findViewById(R.id.web_link_meta_info_domain);
            webLinkImage = (ImageView) itemView.findViewById(R.id.web_link_meta_info_image);
        }
    }

    /**
     * Holder for the title, description and domain of an embedded video entity, which sits at
     * index 0, ahead of its message (view type 1).
     */
    public static class VideoMetaViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout metaLayout;
        public TextView titleText, descText, domainText;

        public VideoMetaViewHolder(View itemView) {
            super(itemView);
            metaLayout = (LinearLayout) itemView.findViewById(R.id.video_extra_meta_ll);
            titleText = (TextView) itemView.findViewById(R.id.video_extra_meta_title);
            descText = (TextView) itemView.findViewById(R.id.video_extra_meta_desc);
            domainText = (TextView) itemView.findViewById(R.id.video_extra_meta_domain);
            // Horizontal padding of dp_12 on both sides, converted to pixels by getDimension and
            // truncated to int.
            itemView.setPadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_12), 0, (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_12), 0);
        }
    }

    private String searchText = "";
    /**
     * messageId is the focused message whose cached tags, location and reactions the header
     * helpers read; setFocusedMessageId can change it later.
     */
    private long rootId, messageId;
    private ReplyListener listener;
    private WeakReference<Activity> activityRef;
    /**
     * Message id to list item; rejects duplicate inserts and locates rows. Header rows are entered
     * only when they are ReplyData added while the list holds at most one item, so a MessageData
     * header is never found here.
     */
    private HashMap<Long, Object> messagesById = new HashMap<>();
    /**
     * Ordered rows, header items first and then replies; elements may be MessageData, ReplyData or
     * a VideoContent entity, told apart by getItemViewType.
     */
    private List<Object> items;
    /**
     * Created once and moved into whichever message holder is bound, because a view can have only
     * one parent.
     */
    private ReactionsRepliesCountView reactionsCountView;

    /**
     * Built lazily on the first header bind and placed in the message row just before its last
     * child.
     */
    private SingleLineReactionsView repliesTextView;

    private static Typeface semiboldTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");

    /**
     * Holder of the most recently bound message row; the header helpers do nothing while it is
     * null.
     */
    private MessageViewHolder currentHolder;
    private MyApplication app = AppGlobals.application;

    /**
     * Content for a reply comes from the first provider when the reply is not hidden and from the
     * second when it is; see loadContent.
     */
    private ReplyContentProvider linkContentProvider = new ReplyContentProvider();
    private PendingMessageContentProvider textContentProvider = new PendingMessageContentProvider();

    /**
     * Formatted text of the focused message, built from the first message bound and reused by
     * later binds.
     */
    private FormattedReply contentProvider;

    private TagLayout tagLayout;

    /**
     * Number of header rows at the top of items: 0 until a header is added, then 1 for a plain
     * message or 2 when an embedded video entity precedes it. Older replies are inserted at this
     * position.
     */
    private int insertOffset = 0;
    private String broadcastAction = PepoBroadcastReceiver.defaultId;
    private String viewSourceName;

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * The list starts empty; adding the header through addNewItem or addHeadItem before any
     * replies sets insertOffset so older replies land below it.
     */
    public RepliesAdapter(long rootId, long messageId) {
        this.rootId = rootId;
        this.messageId = messageId;
        items = new ArrayList<>();
    }

    /**
     * Held weakly so the adapter does not keep the Activity alive; getActivity returns null when
     * it is unset or has been collected.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Acts only on ReplyData entries found in the id map, removing them from both the map and the
     * list and redrawing every row; an unknown id or a non-reply entry is ignored.
     */
    public void removeReply(long replyId) {
        Object obj = getReply(replyId);
        if (obj instanceof ReplyData) {
            messagesById.remove(replyId);
            items.remove(obj);

            notifyDataSetChanged();
        }
    }

    /**
     * Creates the formatted message text only once; later calls with a different message keep the
     * first one.
     */
    public void initContentProvider(MessageData msg) {
        if (contentProvider == null) {
            contentProvider = new FormattedReply(msg, this);
        }
    }

    private Object getItem(int position) {
        return items.get(position);
    }

    public void setListener(ReplyListener listener) {
        this.listener = listener;
    }

    /**
     * Looks the item up in the id map and then its position in the list, giving -1 and a log line
     * when the id is unmapped or the mapped object is no longer listed; unmapped header messages
     * therefore give -1.
     */
    public int indexOfMessage(long messageId) {
        int index = -1;
        Object obj = messagesById.get(messageId);
        if (obj != null)
            index = items.indexOf(obj);

        if (index < 0)
            Log.d(getClass().getName(), "indexOf: messageId: " + messageId + ", replyObj: " + obj + ", index: " + index);

        return index;
    }

    /**
     * Order matters: the replies-text view is inserted before the reactions count view. With n
     * children in mainLayout, the replies view goes to index n-1, then the count view to index n,
     * so the row ends replies view, count view, original last child.
     */
    public void bindMessageHeader(MessageData msg) {
        bindTags();

        bindLocation();

        initRepliesText();

        bindReactions(msg);
    }

    /**
     * Reads the focused message from the entity cache, not the row item; when a place is tagged
     * but its entity is missing or not a place, the location view keeps the state it had.
     */
    private void bindLocation(){
        if (currentHolder != null && currentHolder.locationText != null) {
            MessageData msg = CachedEntityGetter.getInstance().getMessageData(messageId);
            if(msg != null && msg.getTaggedPlace() != null){
                IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(msg.getTaggedPlace());
                if(includedEntityData != null && includedEntityData.getContentTypeInfo().isPlaceType()){
                    Place place = (Place) includedEntityData.getEntity();
                    currentHolder.locationText.setText(place.getFormattedAddress());
                    currentHolder.locationText.setVisibility(View.VISIBLE);
                    currentHolder.locationText.setTag(R.id.url, place.getUrl());
                    currentHolder.locationText.setOnClickListener(this);
                }
            } else {
                currentHolder.locationText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears existing tags first so none from an earlier bind remain; with no cached extended data
     * the layout stays empty and its visibility is left as it was.
     */
    private void bindTags() {
        if (currentHolder != null && currentHolder.mainLayout != null) {

            tagLayout = (TagLayout) currentHolder.mainLayout.findViewById(R.id.tags_fl);
            if (tagLayout != null) {
                tagLayout.removeAllTags();

                MessageExtendedData msgExtData = CachedEntityGetter.getInstance().getMessageExtendedData(messageId);

                if (msgExtData != null) {
                    ArrayList<Long> tagIdList = msgExtData.getTagIds();

                    tagLayout.replaceTagsById(tagIdList);
                    tagLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setViewSourceName(String source) {
        this.viewSourceName = source;
    }

    /** The message whose header (tags, location, reactions) this adapter binds. */
    public void setFocusedMessageId(long messageId) {
        this.messageId = messageId;
    }

    /**
     * Swaps one reply in place: the old id key is dropped, the new id maps to the new object, and
     * only that row is redrawn. index must be a valid position in items.
     */
    public void replaceReply(int index, ReplyData reply, long oldReplyId) {
        messagesById.remove(oldReplyId);

        messagesById.put(reply.getMessageId(), reply);

        items.remove(index);
        items.add(index, reply);
        notifyItemChanged(index);
    }

    /**
     * Returns the mapped item or null; header messages are not normally in the map.
     */
    public Object getReply(long replId) {
        return messagesById.get(replId);
    }

    /**
     * 1 for a VideoContent entity, 0 for MessageData whose kind text equals "content" ignoring
     * case, and 2 for every other item.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        return item instanceof VideoContent ?
                1 : item instanceof MessageData && ((MessageData) item).getKind().toString().equalsIgnoreCase("content") ?
                0 : item instanceof ReplyData && ((ReplyData) item).getKind().toString().equalsIgnoreCase("user_reply") ?
                2 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Layouts are inflated with a null parent, so their root params are dropped; full width
        // and wrapped height are set explicitly instead.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        switch (viewType) {
            case 0:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_details_message_content_view, null);
                itemView.setLayoutParams(params);
                holder = new MessageViewHolder(itemView);
                break;

            case 1:
                View metaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_details_video_extra_meta, null);
                metaView.setLayoutParams(params);
                holder = new VideoMetaViewHolder(metaView);
                break;

            case 2:
                View replyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_layout, null);
                replyView.setLayoutParams(params);
                holder = new ReplyViewHolder(replyView);
                ((ReplyViewHolder) holder).outerLayout.setOnClickListener(this);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case 0:
                final MessageData msg = (MessageData) items.get(position);
                // Builds the message text only on the first bind of this adapter.
                initContentProvider(msg);

                // Stored so the header helpers called at the end of this case attach their views
                // to this holder.
                currentHolder = (MessageViewHolder) holder;
                // The author must be in the entity cache, as the result is used directly.
                final UserData currentUser = CachedEntityGetter.getInstance().getUserData(msg.getUserId());

                currentHolder.userNameText.setText(currentUser.getFullName());
                currentHolder.userNameText.setTag(R.id.user_id, currentUser.getUserId());
                currentHolder.userNameText.setOnClickListener(this);

                String time = DateUtils.formatActivityTime(msg.getTimestamp());
                currentHolder.timeText.setText(time);

                // The formatted content is a CharSequence with spans; LinkMovementMethod makes its
                // links respond to taps.
                currentHolder.messageText.setText(contentProvider);
                currentHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());

                // A verified user gets verified_small_icon; failing that, a user passing the
                // second check gets the other badge drawable; anyone else has the badge hidden.
                // Verification wins when both checks hold.
                if (currentUser.isVerified()) {
                    ImageView imageView = (ImageView) currentHolder.verifiedBadge.findViewById(R.id.verified_icon);
                    imageView.setImageResource(R.drawable.verified_small_icon);
                    currentHolder.verifiedBadge.setVisibility(View.VISIBLE);
                } else if (currentUser.isPepoInternal()) {
                    ImageView imageView = (ImageView) currentHolder.verifiedBadge.findViewById(R.id.verified_icon);
                    imageView.setImageResource(R.drawable.pepo_badge);
                    currentHolder.verifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    currentHolder.verifiedBadge.setVisibility(View.GONE);
                }

                // Unlike bindLocation this reads the place from the row's own message, and it also
                // widens the location's touch area by 20.
                if(msg.getTaggedPlace() != null) {
                    IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(msg.getTaggedPlace());
                    if (includedEntityData != null && includedEntityData.getContentTypeInfo().isPlaceType()) {
                        Place place = (Place) includedEntityData.getEntity();
                        currentHolder.locationText.setText(place.getFormattedAddress());
                        currentHolder.locationText.setVisibility(View.VISIBLE);
                        currentHolder.locationText.setTag(R.id.url, place.getUrl());
                        currentHolder.locationText.setOnClickListener(this);
                        ToolbarHelper.expandTouchArea(currentHolder.locationText,20);
                    }
                } else {
                    currentHolder.locationText.setVisibility(View.GONE);
                }

                // The user_id tag is what lets loadImage make the avatar clickable once its bitmap
                // is shown.
                currentHolder.profileImage.setTag(R.id.user_id, currentUser.getUserId());
                loadImage(currentUser.getProfileImg(), currentHolder.profileImage);

                //handle web_link_meta
                IncludedEntityData details = msg.getPrimaryEntity();

                // Shown only for an HTML primary entity; each preview field counts as absent when
                // empty or the literal text "null", and its view is then hidden.
                if (details != null && details.getContentType().isHtmlType()) {

                    final LinkPreview preview = (LinkPreview) details.getEntity();

                    if (TextUtils.isEmpty(preview.getTitle()) || preview.getTitle().equalsIgnoreCase("null")) {
                        currentHolder.webLinkTitle.setVisibility(View.GONE);
                    } else
                        currentHolder.webLinkTitle.setText(preview.getTitle());

                    if (TextUtils.isEmpty(preview.getDescription()) || preview.getDescription().equalsIgnoreCase("null")) {
                        currentHolder.webLinkDesc.setVisibility(View.GONE);
                    } else
                        currentHolder.webLinkDesc.setText(preview.getDescription());

                    if (TextUtils.isEmpty(preview.getDomain()) || preview.getDomain().equalsIgnoreCase("null")) {
                        currentHolder.webLinkDomain.setVisibility(View.GONE);
                    } else
                        currentHolder.webLinkDomain.setText(preview.getDomain());

                    if (TextUtils.isEmpty(preview.getImageUrl()) || preview.getImageUrl().equalsIgnoreCase("null")) {
                        currentHolder.webLinkImage.setVisibility(View.GONE);
                    } else
                        loadImage(preview.getImageUrl(), currentHolder.webLinkImage);

                    // Reports the preview's href, title and domain as a tracked link when the
                    // preview box is tapped.
                    currentHolder.webLinkContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onLinkTracked(preview.getHref(), preview.getTitle(), preview.getDomain());
                        }
                    });

                    currentHolder.webLinkContainer.setVisibility(View.VISIBLE);
                }

                // Runs after the fields above so tags, location, replies text and reactions attach
                // to the holder just stored in currentHolder.
                bindMessageHeader(msg);

                break;

            // Fills the video entity's title, description and domain; this row has no click
            // handling.
            case 1:
                final VideoContent videoContent = (VideoContent) items.get(position);
                VideoMetaViewHolder videoMetaViewHolder = (VideoMetaViewHolder) holder;
                videoMetaViewHolder.titleText.setText(videoContent.getTitle());
                videoMetaViewHolder.descText.setText(videoContent.getDescription());
                videoMetaViewHolder.domainText.setText(videoContent.getDomain());
                break;

            case 2:
                final ReplyData reply = (ReplyData) items.get(position);
                ReplyViewHolder replyViewHolder = (ReplyViewHolder) holder;

                final UserData replyUser = CachedEntityGetter.getInstance().getUserData(reply.getUserId());

                // Kept on the holder; the button tags set below carry the same id.
                replyViewHolder.replyId = reply.getMessageId();

                replyViewHolder.profileImage.setTag(R.id.user_id, replyUser.getUserId());
                // Reply avatars pass through CommonUtils.buildEncodedUrl before loading, while the
                // message row passes its URL unchanged.
                loadImage(CommonUtils.buildEncodedUrl(replyUser.getProfileImg()), replyViewHolder.profileImage);

                if (replyUser.isVerified()) {
                    ImageView imageView = (ImageView) replyViewHolder.verifiedBadge.findViewById(R.id.verified_icon);
                    imageView.setImageResource(R.drawable.verified_small_icon);
                    replyViewHolder.verifiedBadge.setVisibility(View.VISIBLE);
                } else if (replyUser.isPepoInternal()) {
                    ImageView imageView = (ImageView) replyViewHolder.verifiedBadge.findViewById(R.id.verified_icon);
                    imageView.setImageResource(R.drawable.pepo_badge);
                    replyViewHolder.verifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    replyViewHolder.verifiedBadge.setVisibility(View.GONE);
                }

                replyViewHolder.setReplyIndex(replyUser.getUserId());
                replyViewHolder.userNameText.setText(replyUser.getFullName());
                replyViewHolder.userNameText.setOnClickListener(this);
                replyViewHolder.userNameText.setTag(R.id.user_id, replyUser.getUserId());
                // A fresh LinkMovementMethod per bind makes links in both content and caption
                // respond to taps.
                replyViewHolder.contentText.setMovementMethod(new LinkMovementMethod());
                replyViewHolder.captionText.setMovementMethod(new LinkMovementMethod());
                // Replies show the time elapsed since posting, whereas the message row uses
                // formatActivityTime.
                String timeAgo = DateUtils.formatTimeSince(reply.getTimestamp());
                replyViewHolder.timeText.setText(timeAgo);

                if(reply.getTaggedPlace() != null) {
                    IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(reply.getTaggedPlace());
                    if (includedEntityData != null && includedEntityData.getContentTypeInfo().isPlaceType()) {
                        Place place = (Place) includedEntityData.getEntity();
                        replyViewHolder.locationText.setText(place.getFormattedAddress());
                        replyViewHolder.locationText.setVisibility(View.VISIBLE);
                        replyViewHolder.locationText.setTag(R.id.url, place.getUrl());
                        replyViewHolder.locationText.setOnClickListener(this);
                        ToolbarHelper.expandTouchArea(replyViewHolder.locationText,20);
                    }
                } else {
                    replyViewHolder.locationText.setVisibility(View.GONE);
                }

                // Reset before the kind switch so a recycled holder keeps no text listener or
                // visibility from an earlier reply; only the text-style branches show it again,
                // and only when there is formatted text.
                replyViewHolder.contentText.setVisibility(View.GONE);
                replyViewHolder.contentText.setOnClickListener(null);

                boolean showPlayButton = false;

                // Hidden replies take text from the pending-message provider, others from the
                // reply provider.
                final FormattedBaseMessage formattedReply = loadContent(reply);
                final IncludedEntityData repliesEntityData = reply.getPrimaryEntity();
                // A one-element array lets the anonymous click listener read the preview assigned
                // inside the switch, since captured locals must be effectively final.
                final LinkPreview[] linkPreview = new LinkPreview[1];

                // The image view's own FrameLayout params are edited in place for media replies.
                FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) replyViewHolder.imageView.getLayoutParams();

                // A String switch uses equals, so the kind name must not be null; kinds matching
                // no case fall through to the plain text branch.
                switch (reply.getPrimaryEntityKindName()) {
                    // Link replies show their text in contentText, with the whole text as the tap
                    // target for the link; caption and media frame are hidden.
                    case "html":
                        linkPreview[0] = (LinkPreview) repliesEntityData.getEntity();
                        showPlayButton = false;
                        replyViewHolder.contentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onLinkTracked(linkPreview[0].getHref(), linkPreview[0].getTitle(), linkPreview[0].getDomain());
                            }
                        });

                        if (!TextUtils.isEmpty(formattedReply)) {
                            replyViewHolder.contentText.setText(formattedReply);
                            replyViewHolder.contentText.setVisibility(View.VISIBLE);
                        }
                        replyViewHolder.captionText.setVisibility(View.GONE);
                        replyViewHolder.videoView.setVisibility(View.GONE);
                        break;

                    case "image":
                        showPlayButton = false;
                        ImageContent imageContent = (ImageContent) repliesEntityData.getEntity();

                        // Width is the aspect ratio times the dp_100 dimension in pixels, with
                        // screenDensity cancelling out. E.g. a 400x200 image where dp_100 is 200
                        // px gives 400/200*200 = 400 px.
                        layoutParams.width = (int) (imageContent.getWidth() * AppGlobals.screenDensity / (imageContent.getHeight() * AppGlobals.screenDensity) * AppGlobals.application.getResources().getDimension(R.dimen.dp_100));
                        replyViewHolder.imageView.setLayoutParams(layoutParams);

                        loadImage(imageContent.getImageUrl(), replyViewHolder.imageView);

                        replyViewHolder.videoView.setVisibility(View.VISIBLE);

                        // Hidden replies get no media click listener here.
                        if (!reply.isHidden()) {
                            replyViewHolder.videoView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onMediaClick(reply.getMessageId());
                                }
                            });
                        }

                        // Media replies put their text under the media as a caption rather than in
                        // contentText.
                        if (!TextUtils.isEmpty(formattedReply)) {
                            replyViewHolder.captionText.setText(formattedReply);
                            replyViewHolder.captionText.setVisibility(View.VISIBLE);
                        } else {
                            replyViewHolder.captionText.setVisibility(View.GONE);
                        }
                        break;

                    case "video":
                        // Only a natively played video gets a thumbnail, the media frame and a
                        // play button; any other player type is shown like a text reply.
                        if (repliesEntityData.getPlayerType().isNative()) {
                            showPlayButton = true;
                            VideoContent vc = (VideoContent) repliesEntityData.getEntity();
                            // Same aspect-ratio width as for images, taken from the video's
                            // dimensions.
                            layoutParams.width = (int) (vc.getWidth() * AppGlobals.screenDensity / (vc.getHeight() * AppGlobals.screenDensity) * AppGlobals.application.getResources().getDimension(R.dimen.dp_100));
                            replyViewHolder.imageView.setLayoutParams(layoutParams);

                            loadImage(vc.getImageUrl(), replyViewHolder.imageView);

                            replyViewHolder.videoView.setVisibility(View.VISIBLE);

                            if (!reply.isHidden()) {
                                replyViewHolder.videoView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listener.onMediaClick(reply.getMessageId());
                                    }
                                });
                            }
                            if (!TextUtils.isEmpty(formattedReply)) {
                                replyViewHolder.captionText.setText(formattedReply);
                                replyViewHolder.captionText.setVisibility(View.VISIBLE);
                            } else {
                                replyViewHolder.captionText.setVisibility(View.GONE);
                            }

                        } else {
                            VideoContent vc = (VideoContent) repliesEntityData.getEntity();

                            showPlayButton = false;

                            if (!TextUtils.isEmpty(formattedReply)) {
                                replyViewHolder.contentText.setText(formattedReply);
                                replyViewHolder.contentText.setVisibility(View.VISIBLE);
                            }
                            replyViewHolder.captionText.setVisibility(View.GONE);
                            replyViewHolder.videoView.setVisibility(View.GONE);
                        }
                        break;

                    // Plain messages and any unmatched kind show text only, with caption and media
                    // frame hidden.
                    case "message":
                    default:
                        showPlayButton = false;
                        if (!TextUtils.isEmpty(formattedReply)) {
                            replyViewHolder.contentText.setText(formattedReply);
                            replyViewHolder.contentText.setVisibility(View.VISIBLE);
                        }
                        replyViewHolder.captionText.setVisibility(View.GONE);
                        replyViewHolder.videoView.setVisibility(View.GONE);
                        break;
                }

                // Applies status overlays and settles the play button, overriding showPlayButton
                // for hidden replies.
                bindReplyStatus(reply, replyViewHolder, showPlayButton);

                // The report button appears only on replies whose author differs from
                // AppGlobals.currentUser.
                if (AppGlobals.currentUser.getUserId() != reply.getUserId()) {
                    replyViewHolder.reportAbuseButton.setOnClickListener(this);
                    replyViewHolder.reportAbuseButton.setVisibility(View.VISIBLE);
                } else {
                    replyViewHolder.reportAbuseButton.setVisibility(View.GONE);
                }

                replyViewHolder.contentText.setTag(R.id.holder, replyViewHolder);

                // Both buttons carry the reply id as a long tag, which onClick unboxes with a long
                // cast.
                replyViewHolder.moreOptionsButton.setTag(R.id.reply_id, reply.getMessageId());
                replyViewHolder.reportAbuseButton.setTag(R.id.reply_id, reply.getMessageId());

                replyViewHolder.moreOptionsButton.setOnClickListener(this);

                break;
        }
    }

    /**
     * Hidden replies are read from the pending-message provider; visible ones from the reply
     * provider, with this adapter as listener so link and user taps inside the text reach
     * onLinkTracked and onInt. The visible path calls setListener directly, so that provider must
     * return content for the id.
     */
    public FormattedBaseMessage loadContent(ReplyData replyData) {
        FormattedBaseMessage content;
        if (replyData.isHidden()) {
            content = textContentProvider.getContentById(replyData.getMessageId());
        } else {
            content = linkContentProvider.getReplyContentById(replyData.getMessageId());
            content.setListener(this);
        }

        return content;
    }

    /**
     * Creates the view once, with the screen width minus dp_10, the entity id current at that
     * moment and this adapter as listener; every call then sets its line count and reinserts it
     * through onExpanded.
     */
    private void initRepliesText() {
        if (repliesTextView == null) {
            int width = AppGlobals.screenWidthPx - ResourceHelper.getDimensionValue(R.dimen.dp_10);
            repliesTextView = new SingleLineReactionsView(getActivity(), width);
            repliesTextView.setEntityId(messageId);
            repliesTextView.setLastLineBuffer(2);
            repliesTextView.setmListener(this);
            repliesTextView.setViewSourceName(viewSourceName);
        }


        onExpanded(messageId);
    }

    /**
     * Created once with the replies count hidden and a fixed view id; each call loads msg into it,
     * refreshes it and moves it into the current holder.
     */
    private void bindReactions(MessageData msg) {
        if (msg != null) {

            if (reactionsCountView == null) {
                reactionsCountView = new ReactionsRepliesCountView(getActivity());
                reactionsCountView.setShowRepliesCountView(false);
                reactionsCountView.setId(R.id.reactions_replies_count_rl);
            }

            reactionsCountView.setData(msg);

            reactionsCountView.refresh();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_15);
            params.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_5);

            // Detaches the view from its previous row first, since Android will not add a view
            // that still has a parent.
            View child = reactionsCountView.getParent() != null ? (View) reactionsCountView.getParent() : null;
            if (child != null) {
                ((ViewGroup) child).removeView(reactionsCountView);
            }

            if (currentHolder != null) {
                reactionsCountView.setLayoutParams(params);
                reactionsCountView.setAllReactionsCountViewInterface(this);
                // Inserted before the last child of mainLayout; called after addRepliesView, this
                // places it just after the replies-text view.
                currentHolder.mainLayout.addView(reactionsCountView, currentHolder.mainLayout.getChildCount() - 1);
            }
        }
    }


    /**
     * Empties the list and the id map together so they stay in step, then redraws every row.
     */
    public void clear() {
        items.clear();
        clearMap();
        notifyDataSetChanged();
    }

    /**
     * Hides the overlay and status text, then shows a failure overlay or an upload progress bar
     * for hidden replies, or the more-options row for visible ones. Every hidden path forces
     * showPlayButton to false, so only a visible native video ends with a play button.
     */
    private void bindReplyStatus(ReplyData reply, ReplyViewHolder holder, boolean showPlayButton) {

        View existingUploadView = null;

        // A progress bar from an earlier bind is found by the reply's device message id tag and
        // removed from the media frame before the status is rebuilt.
        if (holder.videoView != null) {
            View v = holder.videoView.findViewWithTag(reply.getDeviceMessageId());
            if (v != null) {
                holder.videoView.removeView(v);
            } else {
                existingUploadView = v;
            }
        }

        holder.overlay.setVisibility(View.GONE);
        holder.statusTextView.setVisibility(View.GONE);

        if (reply.isHidden()) {

            holder.moreOptionsLayout.setVisibility(View.GONE);

            // Failure text: offline with fewer than three retries gives the pending-attempt
            // string, otherwise the not-delivered string. E.g. offline at retrial count 2 shows
            // pending; offline at 3, or online at any count, shows not delivered.
            if (reply.getCachedMessageStatus() != null && reply.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed")) {

                holder.overlay.setVisibility(View.VISIBLE);
                String msg;

                PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(reply.getMessageId());
                // The pending message record must be cached for this id, as it is used without a
                // null check.
                if (!AppGlobals.isOnline && pendingMessage.getRetrialCount() < 3) {
                    msg = AppGlobals.application.getResources().getString(R.string.message_not_delivered_attempt_pending);
                    TextView holderTextView = (TextView) holder.statusTextView.findViewById(R.id.message_status);
                    holderTextView.setText(msg);
                } else {
                    msg = AppGlobals.application.getResources().getString(R.string.message_not_delivered);
                    TextView holderTextView = (TextView) holder.statusTextView.findViewById(R.id.message_status);
                    holderTextView.setText(msg);
                }

                holder.statusTextView.setVisibility(View.VISIBLE);
                showPlayButton = false;
            } else {

                // A reply still uploading has a sender registered under its id; its bar is shown
                // only while the media frame is visible and progress is not 100.
                MessageSenderProvider provider = MessageSenderProvider.getInstance();

                MessageSender sender = provider.getSender(reply.getMessageId());
                if (sender != null && holder.videoView != null && holder.videoView.getVisibility() == View.VISIBLE && sender.getProgressBar().getProgress() != 100) {
                    CircularProgressBar bar = sender.getProgressBar();
                    if (bar != null) {
                        if (existingUploadView == null) {
                            // The bar belongs to the sender and may sit in another row's view, so
                            // it is taken from its old parent before being added here.
                            ViewGroup vg = (ViewGroup) bar.getParent();
                            if (vg != null)
                                vg.removeView(bar);

                            // A dp_20 square, centred in the media frame and added as its last
                            // child so it draws above the thumbnail.
                            int widthHeight = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_20);

                            android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(widthHeight, widthHeight, Gravity.CENTER);
                            bar.setLayoutParams(params);

                            // Tagged with the device message id so the next bind of this row finds
                            // and removes it.
                            bar.setTag(reply.getDeviceMessageId());
                            holder.videoView.addView(bar, holder.videoView.getChildCount());
                        }
                    }
                }
                showPlayButton = false;
            }
        } else {
            holder.moreOptionsLayout.setVisibility(View.VISIBLE);
        }

        if (showPlayButton) {
            holder.playButton.setVisibility(View.VISIBLE);
        } else {
            holder.playButton.setVisibility(View.GONE);
        }
    }

    /**
     * A video primary entity with an embedded player makes the header two rows, entity at 0 and
     * message at 1, with insertOffset 2; any other item goes through addHeadItem. No adapter
     * notification is sent here, so callers refresh the view.
     */
    public boolean addNewItem(BaseMessageData item) {
        boolean added;

        IncludedEntityData includedEntityData = item.getPrimaryEntity();

        if (includedEntityData != null && includedEntityData.getContentType().isVideoType() && includedEntityData.getPlayerType().isEmbedded()) {

            // With two or more rows, both go to the front only when row 1 is a BaseMessageData of
            // another id; otherwise nothing is added and false is returned. With zero or one rows,
            // entity and item are appended.
            if (items.size() > 1) {

                if (items.get(1) instanceof BaseMessageData && item.getMessageId() != ((BaseMessageData) items.get(1)).getMessageId()) {
                    items.add(0, item);
                    items.add(0, includedEntityData.getEntity());
                    insertOffset = 2;
                    added = true;
                } else
                    added = false;
            } else {
                items.add(includedEntityData.getEntity());
                items.add(item);
                if (item instanceof ReplyData) {
                    messagesById.put(item.getMessageId(), item);
                }
                insertOffset = 2;
                added = true;
            }
        } else {
            added = addHeadItem(item);
        }

        return added;
    }

    /**
     * Puts the item at the front when the list is empty or starts with a MessageData of another
     * id, setting insertOffset to 1; a first row that is not MessageData, or has the same id,
     * returns false. Only the empty-list case maps a ReplyData by id, and no notification is sent.
     */
    public boolean addHeadItem(BaseMessageData item) {
        boolean added;

        if (items.size() > 0) {
            if (items.get(0) instanceof MessageData && item.getMessageId() != ((MessageData) items.get(0)).getMessageId()) {
                items.add(0, item);
                insertOffset = 1;
                added = true;
            } else
                added = false;
        } else {
            items.add(item);
            insertOffset = 1;
            if (item instanceof ReplyData) {
                messagesById.put(item.getMessageId(), item);
            }
            added = true;
        }
        return added;
    }

    /**
     * Returns how many replies were new, skipping mapped ids. "old" pages are inserted at
     * insertOffset in reverse so they keep their order: for [a,b,c] with offset 1, c goes to 1,
     * then b, then a, giving header,a,b,c. "new" pages are appended in order; any other mode adds
     * nothing and returns 0.
     */
    public int addReplies(ArrayList<ReplyData> data, String mode) {

        int count = 0;
        if ("old".equalsIgnoreCase(mode)) {
            for (int i = data.size() - 1; i >= 0; i--) {
                if (insertReply(insertOffset, data.get(i)) >= 0)
                    count++;
            }
        } else if ("new".equalsIgnoreCase(mode)) {
            for (int i = 0; i < data.size(); i++) {
                if (appendItem(data.get(i)) >= 0)
                    count++;
            }
        }

        return count;
    }

    /**
     * Appends only ids not yet mapped, maps the item and notifies one insertion; returns the index
     * found by indexOf, or -1 for a duplicate.
     */
    public int appendItem(BaseMessageData item) {
        int index = -1;

        if (!messagesById.containsKey(item.getMessageId())) {
            items.add(item);
            messagesById.put(item.getMessageId(), item);
            index = items.indexOf(item);
            notifyItemInserted(index);
        }
        return index;
    }

    /**
     * Clamps the position to the list size so an offset past the end appends; returns the
     * requested index rather than the clamped position, or -1 when the id is already present.
     */
    public int insertReply(int index, ReplyData item) {
        if (!messagesById.containsKey(item.getMessageId())) {
            // older replies go right below the header items
            int position = Math.min(index, items.size());
            items.add(position, item);
            messagesById.put(item.getMessageId(), item);

            notifyItemInserted(position);
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Empties only the id map; clear calls it together with items.clear().
     */
    public void clearMap() {
        messagesById.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Empty or http URLs go through the Volley image loader; anything else is treated as a local
     * URI and set directly. The encoded URL is stored as the view's url tag, which LoadImage
     * checks before painting a scaled bitmap.
     */
    private void loadImage(String imageUrl, ImageView cipImage) {
        if (TextUtils.isEmpty(imageUrl) || imageUrl.contains("http")) {
            final ImageView imageView = cipImage;
            String encodedImageUrl = ImageUtil.encodeImageUrl(imageUrl);
            cipImage.setTag(R.id.url, encodedImageUrl);
            VolleyManager.getImageLoader().get(encodedImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    Bitmap bitmap = container.getBitmap();
                    if (bitmap != null) {
                        Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                        // Bitmaps within lowResWidth wide and maxPhotoWidth high are shown at
                        // once; larger ones are scaled by LoadImage on AppGlobals.taskExecutor.
                        if (bitmap.getWidth() <= AppGlobals.lowResWidth && bitmap.getHeight() <= AppGlobals.maxPhotoWidth) {
                            imageView.setImageBitmap(bitmap);
                            // Only views tagged with a user id become clickable, and only after
                            // their bitmap is shown.
                            if (imageView.getTag(R.id.user_id) != null) {
                                imageView.setOnClickListener(RepliesAdapter.this);
                            }
                        } else {
                            try {
                                // If the task cannot be started the error is printed and the view
                                // keeps its current image.
                                new LoadImage(imageView, bitmap, RepliesAdapter.this).executeOnExecutor(AppGlobals.taskExecutor);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Load errors leave the view unchanged.
                @Override
                public void onErrorResponse(VolleyError error) {

                }

                // response headers may carry a base64 jpeg thumbnail shown until the full image arrives
                @Override
                public void onResponseHeaders(ImageLoader.ImageContainer container, Map<String, String> headersMap) {

                    Log.d(getClass().getName(), "Response Header Received");

                    if (headersMap.get("X-Pepo-Thumb") != null) {

                        // Strips the data-URI prefix so only the Base64 payload is decoded.
                        String thumbString = headersMap.get("X-Pepo-Thumb").replace("data:image/jpeg;base64,", "");

                        byte[] imageAsBytes = Base64.decode(thumbString, Base64.DEFAULT);
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                        Log.d("Base64 Header", thumbString);

                        // Posted to the main looper so the view is updated on the UI thread
                        // whichever thread delivers the headers.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        } else {
            cipImage.setImageURI(Uri.parse(imageUrl));
        }
    }

    /**
     * Dispatches on the clicked view's id: user taps unbox the user_id tag as an Integer, reply
     * buttons unbox reply_id as a long and ignore ids of 0 or less, and location taps report the
     * place URL with empty title and domain. Ids matching no case, such as the reply outer layout,
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_content_user_name:
            case R.id.message_content_profile_img:
                if (listener != null)
                    listener.onUserClick((Integer) v.getTag(R.id.user_id));
                break;

            case R.id.reply_content_user:
            case R.id.reply_profile_img:
                if (listener != null)
                    listener.onUserClick((Integer) v.getTag(R.id.user_id));
                break;

            case R.id.more_options:
                long replyId = (long) v.getTag(R.id.reply_id);
                if (replyId > 0 && listener != null)
                    listener.onMoreOptions(replyId);
                break;

            case R.id.report_abuse:
                long replId = (long) v.getTag(R.id.reply_id);
                if (replId > 0 && listener != null) {
                    listener.onReportAbuse(replId);
                }
                break;

            case R.id.message_content_location:
                if(listener != null){
                    listener.onLinkTracked((String) v.getTag(R.id.url), "", "");
                }
                break;

            case R.id.reply_content_location:
                if(listener != null){
                    listener.onLinkTracked((String) v.getTag(R.id.url), "", "");
                }
                break;
        }
    }

    /**
     * Reaction events from the views are dropped when no listener is set.
     */
    @Override
    public void onReactionAdded(long messageId) {
        if (listener != null)
            listener.onShowAllReactions(messageId);
    }

    @Override
    public void onReactionRemoved(long messageId) {
        if (listener != null)
            listener.onAddReaction(messageId);
    }

    /**
     * Detaches the replies-text view from its current parent, if any, before it is added again.
     */
    private void removeRepliesView() {
        ViewGroup view = (ViewGroup) repliesTextView.getParent();
        if (view != null) {
            view.removeView(repliesTextView);
        }
    }

    @Override
    public void onExpanded(long entityId) {
        // With no cached reactions the view gets one line. Otherwise it gets one line per
        // reaction; an empty list (a post without reactions or default reaction) still gets one,
        // as the grid needs at least one line.
        int lines = 1;
        ReactionList reactions = CachedEntityGetter.getInstance().getMessageReactions(entityId);
        if (reactions != null) {
            lines = Math.max(1, reactions.getReactions().size());
        }
        repliesTextView.setMaxLines(lines);
        addRepliesView();

    }

    /**
     * Collapsing returns the view to a single line, then reinserts it.
     */
    @Override
    public void onCollapsed(long entityId) {
        repliesTextView.setMaxLines(1);
        addRepliesView();

    }

    /**
     * Refreshes the view, then moves it into the current message row just before the row's last
     * child; with no current holder it is only detached.
     */
    private void addRepliesView() {

        repliesTextView.refresh();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
        params.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_5);

        removeRepliesView();

        if (currentHolder != null) {
            repliesTextView.setLayoutParams(params);

            // Index of the row's last child; inserting here puts the view just before it.
            int idx = currentHolder.mainLayout.getChildCount() - 1;

            View reactionsCountView = currentHolder.mainLayout.getChildAt(idx - 1);

            if (reactionsCountView != null && this.reactionsCountView != null && reactionsCountView == this.reactionsCountView) {
                currentHolder.mainLayout.addView(repliesTextView, idx);
            } else {
                currentHolder.mainLayout.addView(repliesTextView, idx);
            }
        }
    }

    /**
     * Has effect only once the first header bind has created the replies-text view.
     */
    public void setSource(String source) {
        if (repliesTextView != null) {
            repliesTextView.setSource(source);
        }
    }

    @Override
    public void onRepliesClick(long messageId) {
        //do nothing;
    }

    @Override
    public void onReactionsClick(long messageId, long userId) {
        if (listener != null) {
            listener.onReactionsClick(messageId, userId);
        }
    }

    @Override
    public void onLinkTracked(String url, String title, String linkOriginator) {
        if (listener != null) {
            listener.onLinkTracked(url, title, linkOriginator);
        }
    }

    /**
     * Called by formatted content for a tapped user and reported as a user click.
     */
    @Override
    public void onInt(int userId) {
        if (listener != null)
            listener.onUserClick(userId);
    }

    /**
     * Scales an oversized bitmap off the main thread and shows it only if the view still carries
     * the URL it had when the task was built; when the view had no url tag the fields stay null
     * and the result is only logged.
     */
    private class LoadImage extends AsyncTask {

        private ImageView imageView = null;
        private String url = null;
        private Bitmap bitmap = null;
        private View.OnClickListener clickListener = null;


        @Override
        protected Object doInBackground(Object[] params) {
            return resizeBitmap(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onBitmapLoaded((Bitmap) o);
        }

        /**
         * Takes a snapshot of the view's url tag at creation, compared again when the result
         * arrives.
         */
        public LoadImage(ImageView view, Bitmap bitmap, View.OnClickListener listener) {
            if (view != null && view.getTag(R.id.url) != null) {
                this.imageView = view;
                this.url = view.getTag(R.id.url).toString();
                this.bitmap = bitmap;
                this.clickListener = listener;
            }
        }

        /**
         * If scaling throws, the unscaled bitmap is returned and still shown.
         */
        protected Bitmap resizeBitmap(Object... params) {
            try {
                bitmap = BitmapUtils.scaleToDefault(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onBitmapLoaded(Bitmap result) {

            if (imageView != null && result != null && url.equals(String.valueOf(imageView.getTag(R.id.url)))) {

                imageView.setImageBitmap(result);
                // As for a directly set bitmap, only views tagged with a user id open the user; a
                // reply image leaves its tap to the media frame.
                if (imageView.getTag(R.id.user_id) != null) {
                    imageView.setOnClickListener(clickListener);
                }
                // Caches the scaled bitmap under the original URL, with width and height 0 and
                // CENTER_CROP.
                VolleyManager.getImageLoader().cacheBitmap(url, 0, 0, ImageView.ScaleType.CENTER_CROP, bitmap);

            } else {
                Log.d(getClass().getName(), "imv: " + imageView + ", result: " + result + ", imv.getTag().toString().equals(url): " + (imageView != null && url.equals(String.valueOf(imageView.getTag(R.id.url)))));
            }
        }
    }

    /**
     * Drops the listener, the activity reference and the count view's callback so the views the
     * adapter keeps no longer call into the host.
     */
    public void release() {
        this.listener = null;
        this.setActivity(null);
        if (reactionsCountView != null) {
            reactionsCountView.setAllReactionsCountViewInterface(null);
        }
    }

}
