/*
 * Shows a feed of guest posts and questions in a RecyclerView, kept sorted newest first by a
 * SortedList whose callback passes inserts, moves, changes and removals on to the adapter. A
 * HashMap keyed by post id mirrors the sorted list, so callers can find, remove or locate a post
 * by id; addPosts, removePost and clear update both together. Each row is a PostViewHolder that is
 * first reset, then filled by onBindViewHolder and bindPostContent according to the post's
 * attached content and its status. Taps in a row reach the holder's onClick, then one shared
 * itemListener that turns the adapter position into a post and calls the outside
 * PostActionListener, which may be null.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.annotation.SuppressLint;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationMessage;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks the hosting screen implements; they receive ids, URLs or the post itself rather
     * than a row position, except onTagSelected, which also gets a position.
     */
    public interface PostActionListener {
        void onUserSelected(long userId);

        void onPostMenuSelected(ConversationMessage message);

        void onImageOpen(String imageUrl);

        void onVideoOpen(String videoUrl, String imageUrl);

        void onLinkOpen(String url, String title, String domain);

        void onTagSelected(Tag tag, int position);

        void onChannelSelected(long channelId);

        void onPostSelected(long postPk);

        void onPostDeclined(long postPk);
    }

    /**
     * Shared by every holder created in onCreateViewHolder; it turns the adapter position a holder
     * reports into the post at that position in items and forwards the call to listener. Handlers
     * that read items without a position check wrap the call in try/catch, so a stale or
     * NO_POSITION index, which SortedList.get rejects with an exception, only prints a stack
     * trace.
     */
    private PostAdapter.PostViewHolder.PostViewHolderListener itemListener = new PostAdapter.PostViewHolder.PostViewHolderListener() {
        @Override
        public void onProfileClick(int position) {
            try {
                if (listener != null) listener.onUserSelected(items.get(position).getUserId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onMenuClick(int position) {
            try {
                if (listener != null) listener.onPostMenuSelected(items.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onTagClick(Tag tag, int position) {
            // The tag and position are passed on unchanged; no post is looked up here.
            if (listener != null) listener.onTagSelected(tag, position);
        }


        @Override
        public void onLinkClick(int position) {
            // Opens only when the post has a primary entity id and its included data is typed as a link.
            // The URL, title and domain passed on come from the LinkPreview, not from getPrimaryEntityId.
            if (position == RecyclerView.NO_POSITION) return;
            ConversationMessage post = items.get(position);
            if (listener != null && post != null && !TextUtils.isEmpty(post.getPrimaryEntityId())) {
                IncludedEntityData includedEntityData = post.getIncludedEntity();
                if (includedEntityData != null && includedEntityData.getContentType() != null && includedEntityData.getContentType().isLinkType()) {
                    // The cast relies on link-typed content carrying a LinkPreview entity, the
                    // same assumption bindPostContent makes when drawing the preview.
                    LinkPreview linkPreview = (LinkPreview) includedEntityData.getEntity();
                    listener.onLinkOpen(linkPreview.getHref(), linkPreview.getTitle(), linkPreview.getDomain());
                }
            }
        }


        @Override
        public void onReplyClick(View view, int position) {
            try {
                // The reply button reports the post's own id through onChannelSelected.
                if (listener != null) listener.onChannelSelected(items.get(position).getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onDeclineClick(View view, int position) {
            try {
                if (listener != null) listener.onPostDeclined(items.get(position).getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onChannelClick(long channelId) {
            // Receives the accepted message id read from the go-to-channel button's tag, not a
            // position, and forwards it as onPostSelected.
            if (listener != null) listener.onPostSelected(channelId);
        }


        @Override
        public void onVideoClick(int position) {
            if (position == RecyclerView.NO_POSITION) return;
            ConversationMessage post = items.get(position);
            IncludedEntityData includedEntityData = post.getIncludedEntity();
            if (includedEntityData != null) {
                if (includedEntityData.getContentType() != null) {
                    // Chooses between image and video by the included entity name, compared
                    // case-insensitively, rather than by content type, so a tap on the media frame
                    // opens an image viewer for image posts and a player for video posts; any
                    // other name does nothing.
                    if (post.getIncludedEntityName().equalsIgnoreCase("image")) {
                        ImageContent content = (ImageContent) includedEntityData.getEntity();
                        if (listener != null)
                            listener.onImageOpen(content.getImageUrl());
                    } else if (post.getIncludedEntityName().equalsIgnoreCase("video")) {
                        VideoContent videoContent = (VideoContent) includedEntityData.getEntity();
                        if (listener != null)
                            listener.onVideoOpen(videoContent.getVideoUrl(), videoContent.getImageUrl());
                    }
                }
            }
        }
    };
    private PostAdapter.PostActionListener listener;
    /**
     * Kept in the order defined by the compare callback below; every position-based lookup in this
     * adapter reads this list.
     */
    private SortedList<ConversationMessage> items;
    /**
     * Index from post id to the same objects held in items, filled and emptied alongside it so
     * removePost and indexOfPost can hand SortedList the stored instance.
     */
    private HashMap<Long, ConversationMessage> postsById;

    public PostAdapter(PostAdapter.PostActionListener listener) {
        // The SortedListAdapterCallback is bound to this adapter, so each change SortedList makes
        // becomes the matching notify call; inserts use the base class behaviour, while moves,
        // changes and removals are logged first.
        items = new SortedList<>(ConversationMessage.class, new SortedListAdapterCallback<ConversationMessage>(this) {

            // Newest posts first; ties broken by the higher id
            @Override
            public int compare(ConversationMessage o1, ConversationMessage o2) {
                // A shared id gives 0 so SortedList treats the pair as one post. Otherwise
                // timestamps 200 and 100 give -1, placing o1 ahead; with equal timestamps, ids 5
                // and 7 give 1, placing the post with id 7 ahead.
                int comparison = 1;
                if (areItemsTheSame(o1, o2)) {
                    comparison = 0;
                } else {
                    if (o1.getTimestamp() > o2.getTimestamp()) {
                        comparison = -1;
                    } else if (o1.getTimestamp() < o2.getTimestamp()) {
                        comparison = 1;
                    } else {
                        if (o1.getId() < o2.getId()) {
                            comparison = 1;
                        } else {
                            comparison = -1;
                        }
                    }
                }
                return comparison;
            }


            @Override
            public boolean areContentsTheSame(ConversationMessage oldItem, ConversationMessage newItem) {
                // SortedList asks this when a post with an existing id is added again; the row is
                // rebound only when the uts strings differ ignoring case, so other fields changing
                // under the same uts do not trigger a rebind.
                return oldItem.getId() == newItem.getId() && oldItem.getUts().equalsIgnoreCase(newItem.getUts());
            }


            @Override
            public boolean areItemsTheSame(ConversationMessage item1, ConversationMessage item2) {
                // Identity is the post id alone; a null on either side never counts as the same
                // item.
                return item1 != null && item2 != null && item1.getId() == item2.getId();
            }


            @Override
            public void onMoved(int fromPosition, int toPosition) {
                Log.d(this.getClass().getName(), "On moved called from position::" + fromPosition + " to position:: " + toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }


            @Override
            public void onChanged(int position, int count) {
                Log.d(this.getClass().getName(), "On Changed called for position::" + position);
                notifyItemChanged(position);
            }


            @Override
            public void onRemoved(int position, int count) {
                Log.d(this.getClass().getName(), "On removed called for position::" + position);
                notifyItemRemoved(position);
            }
        });
        postsById = new HashMap<>();
        this.listener = listener;
    }

    /**
     * Returns null for an id that was never added or has already been removed.
     */
    public ConversationMessage getPostById(long postPk) {
        return postsById.get(postPk);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application context from AppGlobals; every row uses this one layout,
        // since getItemViewType returns the same value for all positions.
        View layout = LayoutInflater.from(AppGlobals.application).inflate(R.layout.ama_post_item, parent, false);
        PostAdapter.PostViewHolder tvh = new PostAdapter.PostViewHolder(layout);
        // All holders share one itemListener that reads the current items at click time, so
        // nothing per row needs rebinding when posts move.
        tvh.setListener(itemListener);
        return tvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        PostAdapter.PostViewHolder holder = (PostAdapter.PostViewHolder) baseHolder;
        // Holders are recycled, so every view the steps below only ever show must first be hidden
        // and cleared; without this a previous post's badge, media or buttons would stay on the
        // row.
        resetViewHolder(holder);
        final ConversationMessage post = items.get(position);
        UserData postedByUser = post.getUserData();

        final String avatarUrl = postedByUser.getProfileImg();
        ImageUtil.loadImage(avatarUrl, holder.profileImage, false);
        holder.profileImage.setVisibility(View.VISIBLE);
        if (postedByUser.isVerified()) {
            holder.verifiedBadge.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(postedByUser.getFullName());
        holder.nameText.setVisibility(View.VISIBLE);
        // The sub kind decides whether the status label reads as a post or a question; any other
        // value leaves the label without text.
        String type = post.getSubKind();
        holder.dateText.setText(DateUtils.formatDateWithTime(post.getTimestamp()));
        holder.menuButton.setVisibility(View.VISIBLE);

        // The tagged place is a key into the CachedEntityGetter cache; a location is shown only
        // when the key is non-empty and the cache returns an entry, whose entity is cast to Place.
        if (!TextUtils.isEmpty(post.getTaggedPlace())
                && CachedEntityGetter.getInstance().getIncludedEntity(post.getTaggedPlace()) != null) {
            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(post.getTaggedPlace());
            final Place place = (Place) includedEntityData.getEntity();
            holder.locationText.setText(place.getName());
            holder.locationText.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(place.getUrl())) {
                holder.locationText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onLinkOpen(place.getUrl(), "", "");
                    }
                });
            } else {
                // Clears a listener a recycled row may still hold from an earlier post, since
                // resetViewHolder hides locationText but leaves its click listener in place.
                holder.locationText.setOnClickListener(null);
            }
        }
        holder.messageText.setText(post.getText());

        bindPostContent(post, holder);

        // Status drives the bottom of the row. An active post gets a semibold label in the colour
        // set by resetViewHolder, plus pendingLayout with reply and decline shown. Any other
        // status gets a grey label with an expand arrow that toggles pendingLayout when tapped,
        // and reply and decline stay hidden.
        if ("active".equalsIgnoreCase(post.getStatus())) {
            if (!TextUtils.isEmpty(type)) {
                holder.guestPostText.setTypeface(TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf"));
                if (type.equalsIgnoreCase("post")) {
                    holder.guestPostText.setText(AppGlobals.application.getResources().getString(R.string.guest_post));
                    holder.guestPostText.setVisibility(View.VISIBLE);
                } else if (type.equalsIgnoreCase("question")) {
                    holder.guestPostText.setText(AppGlobals.application.getResources().getString(R.string.guest_question));
                    holder.guestPostText.setVisibility(View.VISIBLE);
                }
            }
            holder.pendingLayout.setVisibility(View.VISIBLE);
            holder.replyButton.setVisibility(View.VISIBLE);
            holder.declineButton.setVisibility(View.VISIBLE);
        } else {
            // Stays null, leaving the label blank, for any status other than Accepted or Ignored,
            // or when the sub kind is empty or neither post nor question.
            String pendingText = null;
            // Accepted posts also show the channel button. The accepted message id is stored as the view
            // tag, and onClick reads it back as a long.
            if ("Accepted".equalsIgnoreCase(post.getStatus()) && !TextUtils.isEmpty(type)) {
                if (type.equalsIgnoreCase("post")) {
                    pendingText = AppGlobals.application.getResources().getString(R.string.guest_post_w_status, post.getStatus());
                } else if (type.equalsIgnoreCase("question")) {
                    pendingText = AppGlobals.application.getResources().getString(R.string.guest_question_w_status, post.getStatus());
                }
                holder.goToChannelButton.setTag(post.getAcceptedMessageId());
                holder.goToChannelButton.setVisibility(View.VISIBLE);
            } else if ("Ignored".equalsIgnoreCase(post.getStatus()) && !TextUtils.isEmpty(type)) {
                if (type.equalsIgnoreCase("post")) {
                    // Ignored posts are labelled with the word Declined instead of their raw
                    // status.
                    pendingText = AppGlobals.application.getResources().getString(R.string.guest_post_w_status, "Declined");
                } else if (type.equalsIgnoreCase("question")) {
                    pendingText = AppGlobals.application.getResources().getString(R.string.guest_question_w_status, "Declined");
                }
            }
            holder.guestPostText.setText(pendingText);
            holder.guestPostText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_9aaaaa));
            holder.guestPostText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(AppGlobals.application, R.drawable.expand_arrow_copy), null);
            // The holder's onClick routes this view's id to togglePending; resetViewHolder removes
            // this listener again before the next bind.
            holder.guestPostText.setOnClickListener(holder);
            holder.guestPostText.setVisibility(View.VISIBLE);
            holder.replyButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns each view to its state before binding: hidden, empty text, no avatar bitmap, and a
     * status label with the regular font, its default colour and no arrow or listener.
     */
    private void resetViewHolder(PostViewHolder holder) {
        holder.profileImage.setImageBitmap(null);
        holder.verifiedBadge.setVisibility(View.GONE);
        holder.nameText.setText("");
        holder.guestPostText.setTypeface(TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf"));
        holder.guestPostText.setText("");
        holder.guestPostText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_a7d646));
        holder.guestPostText.setOnClickListener(null);
        holder.guestPostText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.guestPostText.setVisibility(View.GONE);

        holder.dateText.setText("");
        holder.menuButton.setVisibility(View.GONE);
        holder.locationText.setVisibility(View.GONE);
        holder.linkImageFrame.setVisibility(View.GONE);
        holder.linkImage.setVisibility(View.GONE);
        holder.linkPlayButton.setVisibility(View.GONE);
        holder.linkTitle.setVisibility(View.GONE);
        holder.linkDescription.setVisibility(View.GONE);
        holder.linkDomain.setVisibility(View.GONE);
        holder.linkMetaContainer.setVisibility(View.GONE);
        holder.videoImage.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
        holder.videoFrame.setVisibility(View.GONE);
        holder.pendingLayout.setVisibility(View.GONE);
        holder.replyButton.setVisibility(View.GONE);
        holder.declineButton.setVisibility(View.GONE);
        holder.goToChannelButton.setVisibility(View.GONE);
        holder.ignoredOverlay.setVisibility(View.GONE);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type, matching the single layout inflated in onCreateViewHolder.
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each add lets SortedList place the post by compare and notify the adapter through the
     * callback; a post whose id already exists replaces the old entry in both the list and the
     * map. A null list acts as empty because the loop condition checks it first.
     */
    public void addPosts(ArrayList<ConversationMessage> posts) {
        for (int i = 0; posts != null && i < posts.size(); i++) {
            items.add(posts.get(i));
            postsById.put(posts.get(i).getId(), posts.get(i));
        }
    }

    /**
     * Unknown ids are ignored. The map supplies the stored instance so SortedList.remove can find
     * it, and the map entry is dropped afterwards so both stay in step.
     */
    public void removePost(long postId) {
        ConversationMessage conversationMessage = getPostById(postId);
        if (conversationMessage != null) {
            items.remove(conversationMessage);
            postsById.remove(postId);
        }
    }

    /**
     * Gives -1 when the id is not in the map, otherwise whatever SortedList.indexOf returns for
     * the stored post.
     */
    public int indexOfPost(long postId) {
        int index = -1;
        ConversationMessage conversationMessage = getPostById(postId);
        if (conversationMessage != null) index = items.indexOf(conversationMessage);
        return index;
    }

    /**
     * Empties the list and the map together, then asks the RecyclerView to rebind everything.
     */
    public void clear() {
        items.clear();
        postsById.clear();
        notifyDataSetChanged();
    }


    /**
     * Picks one of three layouts for the post's attached content inside includesLayout: links and
     * YouTube videos use the link preview area with image, title, description and domain; native
     * videos use videoFrame with a play button; images use videoFrame without it. Any other
     * content type hides includesLayout, and posts without typed content leave it as it was. The
     * chosen image URL is loaded into the matching ImageView at the end.
     */
    private void bindPostContent(final ConversationMessage conversationMessage, PostViewHolder holder) {
        String url = null;
        ImageView bgImage = null;
        IncludedEntityData postContent = conversationMessage.getIncludedEntity();
        if (postContent != null && postContent.getContentType() != null) {
            IncludedEntityData.ContentType contentType = postContent.getContentType();
            holder.includesLayout.setVisibility(View.VISIBLE);
            // getPlayerType is called only for video content; links never reach it because of the
            // short-circuit.
            if ((contentType.isVideoType() && postContent.getPlayerType().isYoutube()) || contentType.isLinkType()) {
                bgImage = holder.linkImage;
                if (contentType.isLinkType()) {
                    LinkPreview preview = (LinkPreview) postContent.getEntity();
                    url = preview.getImageUrl();
                    String title = preview.getTitle();
                    String description = preview.getDescription();
                    String domain = preview.getDomain();
                    // Each piece is shown only when non-empty, and any one of them makes
                    // linkMetaContainer visible; for example a link with only a title shows the
                    // title and the container, while the image frame stays hidden and no image is
                    // loaded.
                    if (!TextUtils.isEmpty(url)) {
                        holder.linkImage.setVisibility(View.VISIBLE);
                        holder.linkImageFrame.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(title)) {
                        holder.linkTitle.setText(title);
                        holder.linkTitle.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(description)) {
                        holder.linkDescription.setText(description);
                        holder.linkDescription.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(domain)) {
                        holder.linkDomain.setText(domain);
                        holder.linkDomain.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    VideoContent videoContent = (VideoContent) postContent.getEntity();
                    url = videoContent.getImageUrl();
                    String title = videoContent.getTitle();
                    String description = videoContent.getDescription();
                    String domain = videoContent.getDomain();
                    if (!TextUtils.isEmpty(url)) {
                        holder.linkImageFrame.setVisibility(View.VISIBLE);
                        holder.linkImage.setVisibility(View.VISIBLE);
                        // Unlike a plain link, a YouTube thumbnail also shows linkPlayButton over
                        // the image.
                        holder.linkPlayButton.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(title)) {
                        holder.linkTitle.setText(title);
                        holder.linkTitle.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(description)) {
                        holder.linkDescription.setText(description);
                        holder.linkDescription.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(domain)) {
                        holder.linkDomain.setText(domain);
                        holder.linkDomain.setVisibility(View.VISIBLE);
                        holder.linkMetaContainer.setVisibility(View.VISIBLE);
                    }
                }
            } else if (contentType.isVideoType() && postContent.getPlayerType().isNative()) {
                bgImage = holder.videoImage;
                VideoContent videoContent = (VideoContent) postContent.getEntity();
                url = videoContent.getImageUrl();
                if (!TextUtils.isEmpty(url)) {
                    holder.videoFrame.setVisibility(View.VISIBLE);
                    holder.videoImage.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.VISIBLE);
                }
            } else if (contentType.isImageType()) {
                // Images reuse the native video frame and image view but leave the play button
                // hidden.
                ImageContent imageContent = (ImageContent) postContent.getEntity();
                url = imageContent.getImageUrl();
                bgImage = holder.videoImage;
                if (!TextUtils.isEmpty(url)) {
                    holder.videoFrame.setVisibility(View.VISIBLE);
                    holder.videoImage.setVisibility(View.VISIBLE);
                }
            } else {
                holder.includesLayout.setVisibility(View.GONE);
            }

            // bgImage stays null when the content type matched no branch, so nothing is loaded
            // then.
            if (!TextUtils.isEmpty(url) && bgImage != null) {
                ImageUtil.loadImage(url, bgImage, false);
            }
        }
    }

    /**
     * Holds the views of one post row and is their click listener, turning taps into
     * PostViewHolderListener calls with the row's current adapter position.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {

        /**
         * Most methods take an adapter position; onChannelClick instead takes an id read from a
         * view tag.
         */
        private interface PostViewHolderListener {

            void onProfileClick(int position);

            void onReplyClick(View view, int position);

            void onDeclineClick(View view, int position);

            void onMenuClick(int position);

            void onVideoClick(int position);

            void onLinkClick(int position);

            void onTagClick(Tag tag, int position);

            void onChannelClick(long channelId);
        }

        private PostViewHolderListener listener;

        private FrameLayout rootLayout;
        private ImageView profileImage;
        private FrameLayout verifiedBadge;
        private TextView nameText;
        private TextView guestPostText;
        private TextView dateText;
        private ImageView menuButton;
        private RelativeLayout pendingLayout;
        private TextView locationText;
        private TextView messageText;
        private FrameLayout includesLayout;

        private FrameLayout videoFrame;
        private ImageView videoImage;
        private ImageView playButton;

        private RelativeLayout linkMetaContainer;
        private FrameLayout linkImageFrame;
        private ImageView linkImage;
        private ImageView linkPlayButton;
        private TextView linkTitle;
        private TextView linkDescription;
        private TextView linkDomain;

        private TextView replyButton;
        private TextView declineButton;
        private TextView goToChannelButton;

        private View ignoredOverlay;

        /**
         * Looks up every view once and registers this holder as click listener on the root,
         * avatar, name, menu, video frame, link container and the three action buttons;
         * guestPostText gets its listener at bind time instead.
         */
        private PostViewHolder(View view) {
            super(view);

            rootLayout = (FrameLayout) view.findViewById(R.id.root_fl);
            rootLayout.setOnClickListener(this);

            profileImage = (ImageView) view.findViewById(R.id.profile_img);
            profileImage.setOnClickListener(this);
            verifiedBadge = (FrameLayout) view.findViewById(R.id.verified_badge_view);
            nameText = (TextView) view.findViewById(R.id.name_tv);
            nameText.setOnClickListener(this);
            guestPostText = (TextView) view.findViewById(R.id.guest_post_tv);
            dateText = (TextView) view.findViewById(R.id.date_tv);
            menuButton = (ImageView) view.findViewById(R.id.app_bar_dots);
            menuButton.setOnClickListener(this);

            //Pending post views
            pendingLayout = (RelativeLayout) view.findViewById(R.id.pending_rl);
            locationText = (TextView) view.findViewById(R.id.message_location);
            messageText = (TextView) view.findViewById(R.id.message_tv);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            includesLayout = (FrameLayout) view.findViewById(R.id.includes);
            //Video Views
            videoFrame = (FrameLayout) view.findViewById(R.id.video_view_frame_layout);
            videoFrame.setOnClickListener(this);
            videoImage = (ImageView) view.findViewById(R.id.video_image);
            playButton = (ImageView) view.findViewById(R.id.play_button);

            //Dynamic Link views
            linkMetaContainer = (RelativeLayout) view.findViewById(R.id.link_meta_container);
            linkMetaContainer.setOnClickListener(this);
            linkImageFrame = (FrameLayout) view.findViewById(R.id.link_video_image_fl);
            linkImage = (ImageView) view.findViewById(R.id.link_video_image);
            FrameLayout.LayoutParams linkImageLp = (FrameLayout.LayoutParams) linkImage.getLayoutParams();
            // The link image is made a square whose side is the screen width minus the dp_60
            // dimension; a 1080 pixel wide screen with dp_60 resolving to 180 pixels gives 900 by
            // 900, centred in its frame.
            int dimen = AppGlobals.screenWidth - (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_60);
            // New layout params are created only when the view has none; otherwise the existing
            // ones are resized.
            if (linkImageLp == null) {
                linkImageLp = new FrameLayout.LayoutParams(dimen, dimen);
            } else {
                linkImageLp.height = dimen;
                linkImageLp.width = dimen;
            }
            linkImageLp.gravity = Gravity.CENTER;
            linkImage.setLayoutParams(linkImageLp);
            linkPlayButton = (ImageView) view.findViewById(R.id.link_play_button);
            linkTitle = (TextView) view.findViewById(R.id.link_meta_title);
            linkDescription = (TextView) view.findViewById(R.id.link_meta_description);
            linkDomain = (TextView) view.findViewById(R.id.link_meta_domain);

            //Reply
            replyButton = (TextView) view.findViewById(R.id.reply_and_post_tv);
            replyButton.setOnClickListener(this);
            declineButton = (TextView) view.findViewById(R.id.decline_tv);
            declineButton.setOnClickListener(this);
            goToChannelButton = (TextView) view.findViewById(R.id.go_to_channel_tv);
            goToChannelButton.setOnClickListener(this);
            //Ignore Views
            ignoredOverlay = view.findViewById(R.id.ignored_overlay);
        }


        public void setListener(PostViewHolderListener listener) {
            this.listener = listener;
        }


        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returns true for the ignored overlay, consuming its touches, and false for any other
            // view so it handles touches normally.
            boolean handled = false;
            switch (view.getId()) {
                case R.id.ignored_overlay:
                    //Consume touches on the ignored overlay
                    handled = true;
                    break;
            }

            return handled;
        }


        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION while the row is removed or rebound; the
            // itemListener handlers either check for it or catch the failed lookup.
            switch (v.getId()) {
                case R.id.guest_post_tv:
                    togglePending();
                    break;
                case R.id.app_bar_dots:
                    if (listener != null) listener.onMenuClick(getAdapterPosition());
                    break;
                case R.id.profile_img:
                case R.id.name_tv:
                    if (listener != null) {
                        listener.onProfileClick(getAdapterPosition());
                    }
                    break;
                case R.id.video_view_frame_layout:
                    if (listener != null) listener.onVideoClick(getAdapterPosition());
                    break;
                case R.id.link_meta_container:
                    if (listener != null) listener.onLinkClick(getAdapterPosition());
                    break;
                case R.id.reply_and_post_tv:
                    if (listener != null) listener.onReplyClick(v, getAdapterPosition());
                    break;
                case R.id.decline_tv:
                    if (listener != null) listener.onDeclineClick(v, getAdapterPosition());
                    break;
                case R.id.go_to_channel_tv:
                    // The tag holds the accepted message id only for accepted posts, which are the only ones
                    // showing this button.
                    if (listener != null) listener.onChannelClick((long) v.getTag());
                    break;
                case R.id.tag_tv:
                    // Tags reach the listener with a fixed position of 1 rather than the row's
                    // adapter position.
                    if (listener != null) listener.onTagClick((Tag) v.getTag(), 1);
                    break;

            }
        }

        /**
         * Flips pendingLayout between visible and gone; resetViewHolder hides it on every bind, so
         * the toggle lasts only until the row is rebound.
         */
        private void togglePending() {
            if (pendingLayout.getVisibility() == View.VISIBLE) {
                pendingLayout.setVisibility(View.GONE);
            } else {
                pendingLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
