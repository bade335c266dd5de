package com.talronix.pepoandroid.customview.ViewHolders.ChannelList;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.reactions.ReactionCountSpan;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.production.R;

import java.util.Locale;

public class ChannelPreviewViewHolder extends ChannelViewHolder {
    private Typeface typeface            = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
    private TextView activityText;
    private FrameLayout mainLayout2;

    public ChannelPreviewViewHolder(View itemView) {
        super(itemView);
        mainLayout2 = (FrameLayout) itemView.findViewById(R.id.view_main_layout);
        activityText = (TextView) itemView.findViewById(R.id.activity_text);
    }

    @Override
    public void bind(FeedData feedData) {
        super.bind(feedData);

        buildActivityText(feedData);
        updateBackground(feedData);
    }

    private void updateBackground(FeedData feedData) {
        ConversationData conversationData = feedData.getConversationData();
        int unReadCount = conversationData.getUnreadCount();
        if(unReadCount>0 && unReadCount!=conversationData.getTotalMessages()) {
            mainLayout2.setBackgroundColor(ResourceHelper.getColorValue(R.color.color_e6f6f6));
        } else {
            mainLayout2.setBackgroundColor(ResourceHelper.getColorValue(R.color.white));
        }
    }

    private void buildActivityText(FeedData feedData ) {
        SpannableStringBuilder spannableTitle = new SpannableStringBuilder();

        CharSequence     message  = "";
        String           description = "";
        CharSequence     userName = "";
        Drawable leading  = null;

        UserData userData = CachedEntityGetter.getInstance().getNullableUserData(feedData.getUserId());

        if (userData != null) {
            userName = userData.getFullName() + ": ";
            spannableTitle.append(userName);
        }

        String kind = feedData.getKind();
        if (kind != null) {
            if("reaction".equalsIgnoreCase(kind)) {
                // use reaction span
                int reactionId    = feedData.getReactionCount();
                String  emoji         = feedData.getReaction();
                int textSize      = Math.round(activityText.getTextSize() * 0.875f);
                message           = new ReactionCountSpan(emoji, reactionId, textSize);

                MessageData messageData = CachedEntityGetter.getInstance().getMessageData(feedData.getMessageId());
                if( messageData != null ) {
                    FormattedBaseMessage formattedBaseMessage = new FormattedBaseMessage(messageData);
                    formattedBaseMessage.replacePlaceholders();
                    ((SpannableStringBuilder)message).append(" ");
                    ((SpannableStringBuilder)message).append(formattedBaseMessage);
                }
            } else if("conversation".equalsIgnoreCase(kind)) {
                String eventName    = feedData.getAction();

                if( eventName.equals( "fave" )) {
                    // Faved heart
                    leading             = ResourceHelper.getDrawableValue(R.drawable.faved_heart_grey);
                } else {
                    description = describeEvent(eventName, feedData.getConversationData().getVisibility());
                    if( TextUtils.isEmpty(description) || "unhandled".equalsIgnoreCase(description) ) {
                        description = "";
                    }
                }

            }
            else if("message".equalsIgnoreCase(kind) || "reply".equalsIgnoreCase(kind)) {

                BaseMessageData baseMessageData = null ;
                if( "reply".equalsIgnoreCase(kind) ) {
                    baseMessageData = CachedEntityGetter.getInstance().getReplyData(feedData.getReplyId());
                    // Reply Icon
                    Drawable replyIcon = ResourceHelper.getDrawableValue(R.drawable.reply_icon_grey);
                    replyIcon.setBounds(0, 0, replyIcon.getIntrinsicWidth(), replyIcon.getIntrinsicHeight());
                    activityText.setCompoundDrawables(replyIcon, null, null, null);
                    activityText.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_5));
                } else if ( "message".equalsIgnoreCase(kind) ){
                    baseMessageData = CachedEntityGetter.getInstance().getMessageData(feedData.getMessageId());
                }
                if( baseMessageData != null ) {
                    FormattedBaseMessage formattedBaseMessage = new FormattedBaseMessage(baseMessageData);
                    formattedBaseMessage.replacePlaceholders();
                    message             = formattedBaseMessage;


                    if( baseMessageData.hasSpotlight() ) {
                        leading = ResourceHelper.getDrawableValue(R.drawable.icon_spotlights);
                        description = ResourceHelper.getStringValue(R.string.added_a_spotlight);
                    } else {
                        String entityKind = baseMessageData.getPrimaryEntityKindName();
                        if( entityKind.equalsIgnoreCase("video") ) {
                            leading = ResourceHelper.getDrawableValue(R.drawable.icon_video);
                            description = ResourceHelper.getStringValue(R.string.added_a_video);
                        } else if ( entityKind.equalsIgnoreCase("image") ) {
                            leading = ResourceHelper.getDrawableValue(R.drawable.icon_photo);
                            description = ResourceHelper.getStringValue(R.string.added_a_photo);
                        } else if( entityKind.equalsIgnoreCase("link") || entityKind.equalsIgnoreCase("html")) {
                            leading = ResourceHelper.getDrawableValue(R.drawable.icon_link);
                        }
                    }
                }
            }
            if( leading != null ) {
                String format = String.format(Locale.US, "{{%s}}", "image");
                spannableTitle.append(format + " ");
                int start = spannableTitle.toString().indexOf(format);
                leading.setBounds(0, 0, leading.getIntrinsicWidth(), leading.getIntrinsicHeight());
                spannableTitle.setSpan(new ImageSpan(leading, ImageSpan.ALIGN_BASELINE), start, start +format.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // the formatted message wins over the plain description
            if( !TextUtils.isEmpty(message) || !TextUtils.isEmpty(description) ) {
                if( !TextUtils.isEmpty(message) ) {
                    spannableTitle.append(message);
                } else {
                    spannableTitle.append(description);
                }
            }

        }

        if (userName.length() > 0) {
            spannableTitle.setSpan(new CustomTypefaceSpan("", typeface), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        activityText.setText(spannableTitle);
    }

    @Override
    public void clearImage() {
        super.clearImage();
        activityText.setText("");
        activityText.setCompoundDrawables(null, null, null, null);
        mainLayout2.setBackgroundColor(ResourceHelper.getColorValue(R.color.white));
    }
}
