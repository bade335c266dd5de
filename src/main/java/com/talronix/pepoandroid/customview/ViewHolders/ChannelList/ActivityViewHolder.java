package com.talronix.pepoandroid.customview.ViewHolders.ChannelList;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.customview.reactions.ReactionItemView;
import com.talronix.pepoandroid.customview.typeface.PepoEmojiconTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.chat.MessageItem;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.production.R;

public class ActivityViewHolder extends DetailedChannelViewHolder {
    RelativeLayout lastMessageView;
    PepoEmojiconTextView activityText;
    FrameLayout activityKindView;
    ImageView replyIcon;
    ImageView liveAmaIndicator;

    public ActivityViewHolder(View itemView) {
        super(itemView);
        lastMessageView     = (RelativeLayout) itemView.findViewById(R.id.last_message_view);
        activityText        = (PepoEmojiconTextView) itemView.findViewById(R.id.activity_text);
        activityKindView    = (FrameLayout) itemView.findViewById(R.id.activity_kind_view);
        replyIcon           = (ImageView) itemView.findViewById(R.id.reply_icon);
        liveAmaIndicator    = (ImageView) itemView.findViewById(R.id.live_ama_indicator);
    }

    @Override
    public void bind(FeedData feedData) {
        super.bind(feedData);

        ConversationData conversationData = feedData.getConversationData();

        showLiveAmaIndicator(conversationData);
        bindSpotlight(conversationData);
        showActivityKind(feedData);
    }

    @Override
    public void hideHeaderInfo() {
        super.hideHeaderInfo();
        activityText.setVisibility(View.GONE);
        activityText.setVisibility(View.GONE);
    }

    @Override
    public void clearImage() {
        super.clearImage();
        liveAmaIndicator.setVisibility(View.GONE);
        activityKindView.removeAllViews();
        replyIcon.setVisibility(View.GONE);
        hideHeaderInfo();
    }

    protected void showLiveAmaIndicator(ConversationData conversationData) {
        ConversationExtendedDetail conversationExtendedDetail = conversationData.getExtendedDetail();
        if ( conversationExtendedDetail != null && ! DateUtils.isNullOrEmpty(conversationExtendedDetail.getHostLiveExpiry())) {
            liveAmaIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showHeaderInfo() {
        super.showHeaderInfo();
        activityText.setVisibility(View.VISIBLE);
        activityText.setVisibility(View.VISIBLE);
    }

    protected void showActivityKind(final FeedData feedData) {
        ConversationData conversationData = feedData.getConversationData();

        PostStats postStats = conversationData.getStatistics();

        if (feedData.getToken().equalsIgnoreCase("my_chats") || feedData.getToken().equalsIgnoreCase("my_favorite_chats") || feedData.getToken().equalsIgnoreCase("hosted_chats") && postStats.getTotalMessages() >= 0) {

            showHeaderInfo();

            String kind = feedData.getKind();
            int imageViewGap = ResourceHelper.getDimensionValue(R.dimen.dp_4);

            if( kind != null ) {
                switch (kind) {
                    case "conversation":

                        String eventName = feedData.getAction();

                        if( eventName.equals( "fave" )) {

                            // faved heart icon
                            ImageView favedHeartIcon = new ImageView(AppGlobals.application);
                            favedHeartIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.fav_heart_icon));

                            FrameLayout.LayoutParams favedHealLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            favedHealLayoutParams.bottomMargin = imageViewGap/2;
                            favedHeartIcon.setLayoutParams(favedHealLayoutParams);

                            activityKindView.addView(favedHeartIcon);
                            activityKindView.setVisibility(View.VISIBLE);
                            activityText.setText("");
                        } else {

                            String message = describeEvent(eventName, conversationData.getVisibility());
                            activityKindView.setVisibility(View.GONE);
                            if( !TextUtils.isEmpty(message) && !"unhandled".equalsIgnoreCase(message) ) {
                                activityText.setText(message);
                            } else {
                                activityText.setText("");
                                if( "unhandled".equalsIgnoreCase(message) ) {
                                    // nullify user name && time stamp
                                    getUserNameView().setText("");
                                    getDateStamp().setText("");
                                }
                            }
                        }


                        break;
                    case "reaction":
                        MessageItem parentMessage = feedData.getParentMessage();

                        Reaction reaction = new Reaction(feedData.getReaction(), feedData.getReactionCount(), false);
                        ReactionItemView reactionItemView = new ReactionItemView(getContext(), reaction);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        reactionItemView.setLayoutParams(layoutParams);
                        activityKindView.addView(reactionItemView);
                        activityKindView.setVisibility(View.VISIBLE);
                        if (parentMessage != null) {
                            activityText.setText(parentMessage.getFormattedContent());
                            activityText.post(new Runnable() {
                                @Override
                                public void run() {
                                    activityText.setText(TextUtils.ellipsize(activityText.getText(), activityText.getPaint(),
                                            activityText.getWidth() - activityText.getPaddingRight() - activityText.getPaddingLeft(), TextUtils.TruncateAt.END));
                                }
                            });
                        } else {
                            activityText.setText("");
                        }
                        break;
                    case "message":
                        MessageItem parentMessage2 = feedData.getParentMessage();
                        activityKindView.setVisibility(View.GONE);
                        if (parentMessage2 != null) {
                            String entityKind = parentMessage2.getPrimaryEntityKind();
                            activityText.setText( parentMessage2.getFormattedContent() );
                            activityText.post(new Runnable() {
                                @Override
                                public void run() {
                                    activityText.setText(TextUtils.ellipsize(activityText.getText(), activityText.getPaint(),
                                            activityText.getWidth() - activityText.getPaddingRight() - activityText.getPaddingLeft(), TextUtils.TruncateAt.END));
                                }
                            });
                            if( entityKind.equalsIgnoreCase("video") ) {
                                activityKindView.setVisibility(View.VISIBLE);
                                ImageView videoIcon = new ImageView(AppGlobals.application);

                                if (parentMessage2.hasSpotlight()) {
                                    videoIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.spotlight_icon_feed));
                                } else {
                                    videoIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.video_icon));
                                }

                                FrameLayout.LayoutParams videoIconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                videoIconLayoutParams.bottomMargin = imageViewGap/2;
                                videoIcon.setLayoutParams(videoIconLayoutParams);

                                activityKindView.addView(videoIcon);
                            } else if (entityKind.equalsIgnoreCase("image")) {
                                activityKindView.setVisibility(View.VISIBLE);

                                ImageView imageIcon = new ImageView(AppGlobals.application);

                                if (parentMessage2.hasSpotlight()) {
                                    imageIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.spotlight_icon_feed));
                                } else {
                                    imageIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.photo_icon_friends_copy));
                                }

                                FrameLayout.LayoutParams imageIconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                imageIconLayoutParams.bottomMargin = imageViewGap/2;
                                imageIcon.setLayoutParams(imageIconLayoutParams);

                                activityKindView.addView(imageIcon);
                            } else if( entityKind.equalsIgnoreCase("link") || entityKind.equalsIgnoreCase("html")) {
                                activityKindView.setVisibility(View.VISIBLE);
                                ImageView imageIcon = new ImageView(AppGlobals.application);
                                imageIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.link_icon));

                                FrameLayout.LayoutParams imageIconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                imageIconLayoutParams.bottomMargin = imageViewGap/2;
                                imageIcon.setLayoutParams(imageIconLayoutParams);
                                activityKindView.addView(imageIcon);
                            } else {
                                activityKindView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case "reply":
                        MessageItem replyMessage = feedData.getReplyMessage();
                        if (replyMessage != null) {
                            activityText.setText( replyMessage.getFormattedContent() );
                            activityText.post(new Runnable() {
                                @Override
                                public void run() {
                                    activityText.setText(TextUtils.ellipsize(activityText.getText(), activityText.getPaint(),
                                            activityText.getWidth() - activityText.getPaddingRight() - activityText.getPaddingLeft(), TextUtils.TruncateAt.END));
                                }
                            });
                            Log.d(getClass().getName(), "Replies=====>" + replyMessage.toString());
                            activityKindView.setVisibility(View.VISIBLE);
                            String entityKind = replyMessage.getPrimaryEntityKind();
                            replyIcon.setVisibility(View.VISIBLE);
                            if( entityKind.equalsIgnoreCase("video") ) {
                                activityKindView.setVisibility(View.VISIBLE);
                                ImageView videoIcon = new ImageView(AppGlobals.application);
                                videoIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.video_icon));

                                FrameLayout.LayoutParams videoIconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                videoIconLayoutParams.bottomMargin = imageViewGap/2;
                                videoIcon.setLayoutParams(videoIconLayoutParams);

                                activityKindView.addView(videoIcon);
                            } else if (entityKind.equalsIgnoreCase("image")) {
                                activityKindView.setVisibility(View.VISIBLE);
                                ImageView imageIcon = new ImageView(AppGlobals.application);
                                imageIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.photo_icon_friends_copy));

                                FrameLayout.LayoutParams imageIconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                imageIconLayoutParams.bottomMargin = imageViewGap/2;
                                imageIcon.setLayoutParams(imageIconLayoutParams);

                                activityKindView.addView(imageIcon);
                            } else if( entityKind.equalsIgnoreCase("link") || entityKind.equalsIgnoreCase("html")) {
                                activityKindView.setVisibility(View.VISIBLE);
                                ImageView imageIcon = new ImageView(AppGlobals.application);
                                imageIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.link_icon));

                                FrameLayout.LayoutParams imageIconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                imageIconLayoutParams.bottomMargin = imageViewGap/2;
                                imageIcon.setLayoutParams(imageIconLayoutParams);
                                activityKindView.addView(imageIcon);
                            } else {
                                activityKindView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case "no_access":
                        activityKindView.setVisibility(View.GONE);
                        activityText.setText("");
                        // nullify user name && time stamp
                        getUserNameView().setText("");
                        getDateStamp().setText("");
                        break;
                    default:
                        activityKindView.setVisibility(View.GONE);
                        activityText.setText("");
                        // nullify user name && time stamp
                        getUserNameView().setText("");
                        getDateStamp().setText("");
                        break;

                }
            }
        }
    }
}
