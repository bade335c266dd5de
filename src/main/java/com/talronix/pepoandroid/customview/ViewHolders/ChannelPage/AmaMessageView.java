/*
 * Renders one question-and-answer row: a guest message on top and, optionally, a host reply
 * beneath it, each with its own avatar and verified badge, plus a tag strip and a reactions area.
 * The constructor builds both message views in code and adds relative-layout rules so the host
 * parts and the reaction icon sit below the guest message. Subclasses choose only the guest
 * message's horizontal placement. A bind runs reset, then the user data, then bindGuestMessage,
 * which re-adds the guest view to the root, and, for a reply, bindHostMessage, which moves the
 * host view into the reply separator. Avatar taps go to the AmaActionListener, and long presses
 * become a tap on the reaction icon.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.talronix.pepoandroid.MyApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.customview.EditTag.TagLayout;
import com.talronix.pepoandroid.customview.feed.MessageActivity.ReplySeparatorView;
import com.talronix.pepoandroid.customview.messageview.BaseMessageView;
import com.talronix.pepoandroid.customview.messageview.MessageNameView;
import com.talronix.pepoandroid.customview.messageview.PrimaryMessageView;
import com.talronix.pepoandroid.customview.messageview.SecondaryMessageView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.production.R;

/**
 * Abstract only in createMessageLayoutParams. The holder itself is the click and long-click
 * listener of its own child views and the content-view callback of the guest message view, so
 * onClick and onLongClick dispatch on view ids.
 */
public abstract class AmaMessageView extends BaseMessageViewHolder implements View.OnClickListener, View.OnLongClickListener, BaseMessageView.MessageViewListener {
    public View amaMessageView;

    public RelativeLayout getHostMessageMainView() {
        return hostMessageMainView;
    }

    /**
     * Holds the reply separator added in the constructor, and the reactions wrapper is laid out
     * below it, so the reactions always come after any reply.
     */
    private RelativeLayout hostMessageMainView;
    /**
     * The avatar containers are the click targets for profile taps. Each one's plain tag holds the
     * Integer user id that onClick reads.
     */
    private RelativeLayout hostUserProfileView;
    private RelativeLayout guestUserProfileView;
    public FrameLayout verifiedBadgeView;
    public FrameLayout hostVerifiedBadgeView;
    public ImageView verifiedIcon;
    public ImageView hostVerifiedIcon;

    public CircleImageView profileImage;
    public CircleImageView hostProfileImage;

    public FrameLayout messageStatusText;

    /**
     * Restyled and refilled on every guest bind from the cached message's tags.
     */
    private final TagLayout tagLayout;

    /**
     * Created once in code. It is a child of replyView only between bindHostMessage and the next
     * removeHostMessageView.
     */
    private SecondaryMessageView hostMessageView;

    /**
     * Created once in code and detached, then re-added to rootLayout on every guest bind. Its id
     * is the anchor for the BELOW rules set up in the constructor.
     */
    private PrimaryMessageView guestMessageView;

    private ReplySeparatorView replyView;

    /**
     * Fixed by the subclass constructor: true for the left-aligned row, false for the
     * right-aligned one.
     */
    public boolean alignedLeft;

    private AmaActionListener amaActionListener;
    public RelativeLayout rootLayout;

    /** The guest avatar and the guest name; the adapter listens to both and reads their R.id.user_id tag. */
    public CircleImageView profileImageView;
    public TextView userNameView;

    /** Passed on as the filter mode of the message views (relative date-time). */
    private boolean highlightEnabled;
    private MessageNameView.NameViewListener messageViewListener;


    /**
     * The width is the pixel width given to the guest message. The host reply is narrower by
     * dp_35, so if dp_35 resolves to 105 px, a width of 1000 gives the host view 895.
     */
    public AmaMessageView(View view, int width) {
        super(view);

        this.rootLayout = (RelativeLayout) view;
        this.amaMessageView = view.findViewById(R.id.ama_message_view);
        this.profileImage = (CircleImageView) view.findViewById(R.id.profile_img);
        this.hostProfileImage = (CircleImageView) view.findViewById(R.id.host_profile_img);
        this.verifiedBadgeView = (FrameLayout) view.findViewById(R.id.verified_badge_view);
        this.hostVerifiedBadgeView = (FrameLayout) view.findViewById(R.id.host_verified_badge_view);
        this.verifiedIcon = (ImageView) verifiedBadgeView.findViewById(R.id.verified_icon);
        this.hostVerifiedIcon = (ImageView) hostVerifiedBadgeView.findViewById(R.id.host_verified_icon);
        this.hostMessageMainView = (RelativeLayout) view.findViewById(R.id.host_message_main_view);
        this.hostUserProfileView = (RelativeLayout) view.findViewById(R.id.host_user_profile_view);
        this.guestUserProfileView = (RelativeLayout) view.findViewById(R.id.guest_user_profile_view);
        this.messageStatusText = (FrameLayout) view.findViewById(R.id.message_status_text);
        tagLayout = (TagLayout) view.findViewById(R.id.tag_layout);
        // Routes long presses on the reactions strip to onLongClick, so they act like a long press
        // on either message.
        getReactionsReplyMainView().setOnLongClickListener(this);

        hostMessageView = new SecondaryMessageView(MyApplication.getInstance().getApplicationContext(), width - ResourceHelper.getDimensionValue(R.dimen.dp_35));
        // The ids let onLongClick tell the two message views apart. The guest id also anchors the
        // RelativeLayout rules below.
        hostMessageView.setId(R.id.host_message_view);
        hostMessageView.setOnLongClickListener(this);

        guestMessageView = new PrimaryMessageView(MyApplication.getInstance().getApplicationContext(), width);
        guestMessageView.setId(R.id.guest_message_view);
        guestMessageView.setOnLongClickListener(this);
        // These aliases are the guest avatar and the name view inside the guest message, and
        // setUserInfo tags them.
        profileImageView = profileImage;
        userNameView = guestMessageView.getUserNameView();

        // Created as RelativeLayout.LayoutParams so the cast below can set the left margin.
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        replyView = new ReplySeparatorView(MyApplication.getInstance().getApplicationContext());
        ((RelativeLayout.LayoutParams) params).leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
        replyView.setLayoutParams(params);
        // The reply separator is added once. Later binds only move the host message view into and
        // out of it and toggle its visibility.
        hostMessageMainView.addView(replyView);


        // RelativeLayout matches BELOW rules by sibling id when it lays out, so this rule and the
        // next two take effect once bindGuestMessage has added the guest view.
        RelativeLayout.LayoutParams userProfileLayoutParams = (RelativeLayout.LayoutParams) hostUserProfileView.getLayoutParams();
        userProfileLayoutParams.addRule(RelativeLayout.BELOW, R.id.guest_message_view);
        hostUserProfileView.setLayoutParams(userProfileLayoutParams);

        RelativeLayout.LayoutParams hostMessageViewLayoutParams = (RelativeLayout.LayoutParams) hostMessageMainView.getLayoutParams();
        hostMessageViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.guest_message_view);
        hostMessageMainView.setLayoutParams(hostMessageViewLayoutParams);

        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) getReactionsIconLayout().getLayoutParams();
        iconLayoutParams.addRule(RelativeLayout.BELOW, R.id.guest_message_view);
        getReactionsIconLayout().setLayoutParams(iconLayoutParams);


        // The reactions wrapper is anchored to the host container rather than the guest message,
        // so it stays below the reply area whether or not a reply is shown.
        RelativeLayout.LayoutParams reactionsWrapperLayoutParams = (RelativeLayout.LayoutParams) getReactionsWrapper().getLayoutParams();
        reactionsWrapperLayoutParams.addRule(RelativeLayout.BELOW, R.id.host_message_main_view);
        getReactionsWrapper().setLayoutParams(reactionsWrapperLayoutParams);



    }

    /**
     * An empty or null URL hides the guest avatar container and drops its click listener, so a
     * recycled row cannot open a stale profile. Otherwise it loads the image, shows the container
     * and stores the id for onClick.
     */
    public void bindGuestUserProfile(int userId, String profileImg) {
        if (!TextUtils.isEmpty(profileImg)) {
            ImageUtil.loadImage(profileImg, profileImage, true);
            guestUserProfileView.setVisibility(View.VISIBLE);
            guestUserProfileView.setOnClickListener(this);
            guestUserProfileView.setTag(Integer.valueOf(userId));
        } else {
            guestUserProfileView.setVisibility(View.GONE);
            guestUserProfileView.setOnClickListener(null);
        }
    }


    /**
     * Same rules as the guest version. setReplyUserData passes (0, null) to hide the host avatar.
     */
    public void bindHostUserProfile(int userId, String profileImg) {
        if (!TextUtils.isEmpty(profileImg)) {
            ImageUtil.loadImage(profileImg, hostProfileImage, true);
            hostUserProfileView.setVisibility(View.VISIBLE);
            hostUserProfileView.setOnClickListener(this);
            hostUserProfileView.setTag(Integer.valueOf(userId));
        } else {
            hostUserProfileView.setVisibility(View.GONE);
            hostUserProfileView.setOnClickListener(null);
        }
    }

    public PrimaryMessageView getGuestMessageView() {
        return guestMessageView;
    }


    /**
     * Adds profile taps to the base actions. It is held in amaActionListener as a plain field, apart from
     * the base class's weak reference.
     */
    public static interface AmaActionListener extends MessageActionListener {
        public void onProfileClicked(int userId);

        public void onShowFeatureMenu(RecyclerView.ViewHolder holder);
    }

    public void setActionListener(AmaActionListener listener) {
        amaActionListener = listener;
    }

    public boolean isAlignedLeft() {
        return alignedLeft;
    }

    public void setAlignedLeft(boolean alignedLeft) {
        this.alignedLeft = alignedLeft;
    }

    /**
     * Verified wins over internal: a user who is both gets the verified icon. A null user, or one
     * who is neither, hides the badge.
     */
    public void bindVerifiedBadge(UserData userData) {
        if (userData != null) {
            if (userData.isVerified()) {
                verifiedIcon.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.verified_small_icon));
                verifiedBadgeView.setVisibility(View.VISIBLE);
            } else if (userData.isPepoInternal()) {
                verifiedIcon.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.pepo_badge));
                verifiedBadgeView.setVisibility(View.VISIBLE);
            } else {
                verifiedBadgeView.setVisibility(View.GONE);
            }
        } else {
            verifiedBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Same precedence as bindVerifiedBadge, applied to the host badge views.
     */
    public void bindHostVerifiedBadge(UserData userData) {
        if (userData != null) {
            if (userData.isVerified()) {
                hostVerifiedIcon.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.verified_small_icon));
                hostVerifiedBadgeView.setVisibility(View.VISIBLE);
            } else if (userData.isPepoInternal()) {
                hostVerifiedIcon.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.pepo_badge));
                hostVerifiedBadgeView.setVisibility(View.VISIBLE);
            } else {
                hostVerifiedBadgeView.setVisibility(View.GONE);
            }
        } else {
            hostVerifiedBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters. The id is recorded first for the base click callbacks, and the view is
     * detached before it is cleared, rebound and re-added. The pending-status line and the tags
     * are refreshed afterwards.
     */
    public void bindGuestMessage(BaseMessageData msg,
                                 FormattedBaseMessage formattedMsg,
                                 boolean isFilterFragment,
                                 MessageNameView.NameViewListener listener) {
        // The base class's onClick reports this id for retry and status-line taps.
        setMessageId(msg.getMessageId());
        // A recycled holder still has the guest view attached from its last bind. addView throws
        // IllegalStateException for a view that already has a parent, so it must come out first.
        removeGuestMessageView();

        guestMessageView.unbind();
        guestMessageView.setFilterFragment(isFilterFragment);
        guestMessageView.setChatMessageViewInterface(listener);
        guestMessageView.setBaseContentViewInterface(this);
        guestMessageView.bind(msg, formattedMsg);
        ViewGroup.LayoutParams layoutParams = createMessageLayoutParams();
        guestMessageView.setLayoutParams(layoutParams);
        // Index 1 places the guest view right after the root's first child in child order, which
        // is also drawing order.
        rootLayout.addView(guestMessageView,1);


        // Dispatches to the overridable hook, so the right-aligned row shows send state here
        // instead of just pending replies.
        bindGuestPendingStatus();

        this.tagLayout.setBackground(null);
        // Each bind restyles the unselected tags with the rounded white drawable and charcoal text
        // colour.
        this.tagLayout.setUnselectedStyle(13,
                R.drawable.rounded_white_filled_rectangle,
                ResourceHelper.getColorValue(R.color.charcoal_grey));

        // The tags come from the cached MessageData looked up by id, because msg is only typed as
        // BaseMessageData.
        this.tagLayout.replaceTags((CachedEntityGetter.getInstance().getMessageData(msg.getMessageId()).getTags()));
    }

    /**
     * Called on each guest bind, and each call must return a new params object that places the
     * guest view horizontally.
     */
    protected abstract RelativeLayout.LayoutParams createMessageLayoutParams();

    private void removeGuestMessageView() {
        rootLayout.removeView(guestMessageView);
    }

    /**
     * Unlike the guest bind, this sets neither the message id nor the content-view callback, so
     * taps and status stay tied to the guest message. The separator is hidden first and shown
     * again only once the host view is back inside it.
     */
    public void bindHostMessage(BaseMessageData msg,
                                FormattedBaseMessage formattedMsg,
                                boolean isFilterFragment,
                                MessageNameView.NameViewListener listener) {

        // Detaches the host view from the previous bind so the addView call below does not find it
        // still attached.
        removeHostMessageView();
        hostMessageView.unbind();
        hostMessageView.setFilterFragment(isFilterFragment);
        hostMessageView.setChatMessageViewInterface(listener);
        hostMessageView.bind(msg, formattedMsg);


        replyView.addView(hostMessageView);


        // Refreshed again after the reply is bound, so the status line reflects the guest message
        // as it stands after both binds.
        bindGuestPendingStatus();

        replyView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the separator empty and hidden. hideReply uses it, as does every host bind before it
     * re-adds the view.
     */
    public void removeHostMessageView() {
        replyView.removeView(hostMessageView);
        replyView.setVisibility(View.GONE);
    }

    /**
     * Clears both message views and removes every child of the reactions strip, including any
     * reactions grid. It then sets the strip's left margin back to 0. The cast requires the strip
     * to sit in a LinearLayout.
     */
    public void resetTagLayout() {
        hostMessageView.unbind();
        guestMessageView.unbind();
        getReactionsReplyMainView().removeAllViews();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getReactionsReplyMainView().getLayoutParams();
        params.leftMargin = 0;
        getReactionsReplyMainView().setLayoutParams(params);
    }

    /**
     * Both avatar containers share one case. Their tags were set as Integer in the bind methods.
     * Any other id falls through to the base handler: the reaction icon, the status line or the
     * retry overlay.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.host_user_profile_view:
            case R.id.guest_user_profile_view:
                if (amaActionListener != null) {
                    amaActionListener.onProfileClicked(((Integer)v.getTag()).intValue());
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Long presses are consumed only for the two message views and the reactions strip. Each is
     * turned into a click on the reaction icon, which the base onClick sends to onReplyClicked.
     * Any other view returns false, so normal long-press handling goes on.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        switch (v.getId()) {
            case R.id.guest_message_view:
            case R.id.host_message_view:
            case R.id.reactions_reply_main_view_in_ama:
                result = true;
                getReactionsIconLayout().performClick();
                break;
        }

        return result;
    }


    private static class LoadImage extends AsyncTask<Object, Void, Bitmap> {

        private Bitmap bitmap;
        private String imageUrl;
        private ImageView imageView;
        private long messageId;
        private View placeholderView;
        private View.OnClickListener clickListener;

        @Override
        protected Bitmap doInBackground(Object... params) {
            return decodeImage(params);
        }

        @Override
        protected void onCancelled(Bitmap result) {
            onCancelledResult(result);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            displayBitmap(result);
        }

        protected Bitmap decodeImage(Object... params) {
            try {
                Log.d(getClass().getName(), "IMPORTANT: Resizing image from file." + this.messageId);
                bitmap = BitmapUtils.scaleToDefault(bitmap);
                Log.d(getClass().getName(), "URL::" + imageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onCancelledResult(Bitmap result) {
            super.onCancelled();
            Log.d(getClass().getName(), "Trying to cancel resizing");
        }

        protected void displayBitmap(Bitmap result) {
            if (imageView != null && result != null && imageView.getTag(R.id.url).toString().equals(imageUrl)) {
                Log.d(getClass().getName(), "IMPORTANT: Setting bitmap to imageview.");
                imageView.setImageBitmap(result);
                if (clickListener != null) {
                    imageView.setOnClickListener(clickListener);
                }
                if (placeholderView != null) {
                    placeholderView.setVisibility(View.GONE);
                }
                Log.d(getClass().getName(), "IMPORTANT: Done onPostExecute.");
                VolleyManager.getImageLoader().cacheBitmap(imageUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE,bitmap);
            } else {
                Log.d(getClass().getName(), "imv: " + imageView + ", result: " + result + ", imv.getTag(R.id.url).toString().equals(url): " + ((imageView != null && imageView.getTag(R.id.url).toString().equals(imageUrl) ? true : false)));
            }
        }
    }

    /**
     * The message view's open or closed state decides whether the reaction icon shows.
     */
    @Override
    public void onIncludesChanged(boolean isOpen) {
        if(isOpen) {
            getReactionsIconLayout().setVisibility(View.VISIBLE);
        } else {
            getReactionsIconLayout().setVisibility(View.GONE);
        }
    }


    /**
     * By default only the pending-replies line of the guest message's chat data is shown. The
     * right-aligned row overrides this with the full send state.
     */
    protected void bindGuestPendingStatus() {
        bindPendingReplies(this.guestMessageView.getChatData(), messageStatusText);
    }

    /**
     * Sets both references, so profile taps and the base callbacks (reply, status line, retry) all
     * reach the same listener. setActionListener alone leaves the base callbacks unwired.
     */
    public void setAmaActionListener(AmaActionListener listener) {
        setActionListener(listener);
        setListener(listener);
    }

    /**
     * Stored for bind(MessageData, FormattedReply) and applied on the next call to it.
     */
    public void setMessageViewListener(MessageNameView.NameViewListener listener) {
        messageViewListener = listener;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    /**
     * Binds a plain message as the guest message, with its sender's avatar and badge and no host
     * reply.
     */
    public void bind(MessageData msg, FormattedReply formattedMsg) {
        // Resetting first clears the reactions strip and old content. The user is read from the
        // entity cache by the message's user id. hideReply at the end drops any host reply a
        // recycled row still showed.
        reset();
        UserData userData = CachedEntityGetter.getInstance().getUserData(msg.getUserId());
        setUserInfo(userData.getUserId(), userData.getFullName());
        setUserData(userData);
        bindMessage(msg, formattedMsg, highlightEnabled, messageViewListener);
        hideReply();
    }

    /**
     * Typed entry points that bind a top-level message as the guest and a reply as the host.
     */
    public void bindMessage(MessageData msg, FormattedBaseMessage formattedMsg, boolean isFilterFragment,
                            MessageNameView.NameViewListener listener) {
        bindGuestMessage(msg, formattedMsg, isFilterFragment, listener);
    }

    public void bindReply(ReplyData reply, FormattedBaseMessage formattedMsg, boolean isFilterFragment,
                          MessageNameView.NameViewListener listener) {
        bindHostMessage(reply, formattedMsg, isFilterFragment, listener);
    }

    public void hideReply() {
        removeHostMessageView();
    }

    public void reset() {
        resetTagLayout();
    }

    /** Tags the guest avatar and name with the user id that a tap on them opens. */
    public void setUserInfo(int userId, String userName) {
        profileImageView.setTag(R.id.user_id, Integer.valueOf(userId));
        userNameView.setTag(R.id.user_id, Integer.valueOf(userId));
    }

    /**
     * Sets the guest avatar first and then the badge, both from the same UserData.
     */
    public void setUserData(UserData userData) {
        bindGuestUserProfile(userData.getUserId(), userData.getProfileImg());
        bindVerifiedBadge(userData);
    }

    /**
     * Only the host avatar gets the user id tag.
     */
    public void setReplyUserInfo(int userId, String userName) {
        hostProfileImage.setTag(R.id.user_id, Integer.valueOf(userId));
    }

    /** Null hides the host avatar and badge. */
    public void setReplyUserData(UserData userData) {
        if (userData != null) {
            bindHostUserProfile(userData.getUserId(), userData.getProfileImg());
        } else {
            bindHostUserProfile(0, null);
        }
        bindHostVerifiedBadge(userData);
    }

    /** Left-aligned rows are other users' messages. */
    public boolean isReceived() {
        return isAlignedLeft();
    }

    /** A continuous message of the same sender hides the avatar. */
    public void setContinuous(boolean continuous) {
        if (continuous) {
            guestUserProfileView.setVisibility(View.INVISIBLE);
        }
    }

    /** These rows have no progress view; sending state shows through the status line. */
    public void showProgress(boolean show) {
    }

    /**
     * Top is the guest message, reply is the host container and bottom is the reactions wrapper.
     * The two bubble getters return the same views again.
     */
    public ViewGroup getTopView() {
        return guestMessageView;
    }

    public View getReplyView() {
        return hostMessageMainView;
    }

    public View getBottomView() {
        return getReactionsWrapper();
    }

    public ViewGroup getBubbleView() {
        return getTopView();
    }

    public View getBubbleBottomView() {
        return getBottomView();
    }
}
