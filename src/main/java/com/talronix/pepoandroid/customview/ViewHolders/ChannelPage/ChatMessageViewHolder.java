/*
 * Binds a plain chat message row: the sender's avatar, name and verified badge from cached
 * UserData, plus the message badge, the time and the tags. The avatar and name carry the sender's
 * id under R.id.user_id. setUseAltTimeFormat decides whether the time shows as a clock time or a
 * relative date-time.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.customview.EditTag.TagLayout;
import com.talronix.pepoandroid.customview.messageview.MessageBadgeView;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

public class ChatMessageViewHolder extends BaseMessageViewHolder {
    public TextView chatTime;
    public CircleImageView profileImage;
    protected RelativeLayout bubbleLayout;
    protected FrameLayout verifiedBadgeView;
    public TextView userName;
    public MessageBadgeView messageBadgeView;
    private final TagLayout tagLayout;


    /**
     * False by default, which gives DateUtils.formatTime. True switches to formatRelativeDateTime.
     */
    private boolean useAltTimeFormat = false;

    public ChatMessageViewHolder(View view) {
        super(view);
        this.chatTime = (TextView) view.findViewById(R.id.chat_time);
        this.profileImage = (CircleImageView) view.findViewById(R.id.profile_img);
        this.bubbleLayout = (RelativeLayout) view.findViewById(R.id.bubble);
        this.verifiedBadgeView = (FrameLayout) view.findViewById(R.id.verified_badge_view);
        this.userName = (TextView) view.findViewById(R.id.user_name);
        this.messageBadgeView = (MessageBadgeView) view.findViewById(R.id.message_badge_view);
        tagLayout = (TagLayout) view.findViewById(R.id.tag_layout);
    }

    public RelativeLayout getBubbleLayout() {
        return this.bubbleLayout;
    }

    public void setUseAltTimeFormat(boolean useAltTimeFormat) {
        this.useAltTimeFormat = useAltTimeFormat;
    }

    /**
     * The message id is set first so the base click callbacks report this message. The sender is
     * read from the entity cache by the message's user id, and the avatar URL is encoded before
     * loading. For the badge, verified wins over internal, and a user who is neither has it
     * hidden.
     */
    public void bindMessage(MessageData chatData, FormattedReply formattedMsg) {
        setMessageId(chatData.getMessageId());
        int userId = chatData.getUserId();
        UserData userData = CachedEntityGetter.getInstance().getUserData(userId);
        String profileImgUrl = userData.getProfileImg();
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(profileImgUrl), profileImage, false);
        userName.setText(userData.getFullName());
        userName.setTag(R.id.user_id, Integer.valueOf(userData.getUserId()));
        profileImage.setTag(R.id.user_id, Integer.valueOf(userData.getUserId()));
        messageBadgeView.setMessageData(chatData);
        if (userData.isVerified()) {
            ImageView verifiedIcon = (ImageView) verifiedBadgeView.findViewById(R.id.verified_icon);
            verifiedIcon.setImageResource(R.drawable.verified_small_icon);
            verifiedBadgeView.setVisibility(View.VISIBLE);
        } else if (userData.isPepoInternal()) {
            ImageView verifiedIcon = (ImageView) verifiedBadgeView.findViewById(R.id.verified_icon);
            verifiedIcon.setImageResource(R.drawable.pepo_badge);
            verifiedBadgeView.setVisibility(View.VISIBLE);
        } else {
            verifiedBadgeView.setVisibility(View.GONE);
        }
        chatTime.setText(formatTime(chatData));



        this.tagLayout.setBackground(null);
        this.tagLayout.setUnselectedStyle(13,
                R.drawable.rounded_white_filled_rectangle,
                ResourceHelper.getColorValue(R.color.charcoal_grey));

        // Tags come straight from chatData, with the same restyling as the channel's
        // question-and-answer rows.
        this.tagLayout.replaceTags(chatData.getTags());

    }

    public String formatTime(BaseMessageData baseMessageData) {
        if (useAltTimeFormat) {
            return DateUtils.formatRelativeDateTime(baseMessageData.getTimestamp());
        } else {
            return DateUtils.formatTime(baseMessageData.getTimestamp());
        }
    }
}
