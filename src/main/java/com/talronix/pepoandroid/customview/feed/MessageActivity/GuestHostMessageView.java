/*
 * Shows a guest's message, optionally followed by a host reply inside a separator. The guest view
 * is added once in the constructor. Each bind fills the guest view, then adds an author row and
 * reply text when the message's primary reply is in the cache. reset unbinds both and detaches the
 * reply views, and it must run before the next bind. Otherwise the separator, which still has a
 * parent, would be added again, and Android throws IllegalStateException for that.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.customview.messageview.CompactMessageView;
import com.talronix.pepoandroid.customview.messageview.GuestMessageView;
import com.talronix.pepoandroid.customview.messageview.SpotlightMessageView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedConversation;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.ReplyContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.production.R;

public class GuestHostMessageView extends BaseFeedMessageView {

    private GuestMessageView guestMessageView;
    private RelativeLayout replyContainer;
    private CompactMessageView hostMessageView;
    private MessageAuthorView hostUserProfileView;
    private ReplySeparatorView replyView;

    public GuestHostMessageView(Context context) {
        super(context);

        // Despite its name, this holds the full screen width, used as the view width. The host
        // reply is narrower by dp_35. For example, if dp_35 resolves to 105 px, a 1080 px screen
        // gives 975.
        int margins = AppGlobals.screenWidthPx;
        int textMargins = ResourceHelper.getDimensionValue(R.dimen.dp_35);

        guestMessageView = new GuestMessageView(context, margins,10);
        hostMessageView = new CompactMessageView(context, margins - textMargins,10);
        hostUserProfileView = new MessageAuthorView(context);
        replyView = new ReplySeparatorView(context);

        // These ids let the separator sit below the guest message and the reply text sit below the
        // host author row.
        guestMessageView.setId(R.id.guest_message_view);
        hostMessageView.setId(R.id.host_message_view);
        hostUserProfileView.setId(R.id.host_user_profile_view);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_5), 0, 0);
        guestMessageView.setLayoutParams(params);

        addView(guestMessageView);
    }

    /**
     * Empties the reply container and removes the separator, so addHostReply can build a fresh
     * container and add the separator again.
     */
    @Override
    public void reset() {

        guestMessageView.unbind();

        hostMessageView.unbind();

        hostUserProfileView.release();

        if(replyContainer != null) {
            replyContainer.removeAllViews();
        }

        replyView.removeView(replyContainer);
        removeView(replyView);
    }

    /**
     * The guest message and the host reply both report to the same listener.
     */
    @Override
    public void setBaseFeedMessageListener(SpotlightMessageView.SpotlightMessageInteractionListener listener) {
        guestMessageView.setBaseMessageInteractionInterface(listener);
        hostMessageView.setBaseMessageInteractionInterface(listener);
    }

    /**
     * Adds nothing when the primary reply is not cached. The host label is set only for a co-host
     * reply. A new container is created on every call, and the separator is placed under the guest
     * message.
     */
    private void addHostReply(MessageData messageData) {

            ReplyData replyData = CachedEntityGetter.getInstance().getReplyData(messageData.getPrimaryReplyId());

            if (replyData != null) {

                UserData userData = CachedEntityGetter.getInstance().getUserData(replyData.getUserId());

                hostUserProfileView.setUserData(userData);
                hostUserProfileView.setScreenParams(getTrackerAdapter().getScreenParams());
                hostUserProfileView.setSourceParams(getTrackerAdapter().getSourceParams());

                if (replyData.isByCoHost()) {
                    hostUserProfileView.setmUserType(ResourceHelper.getStringValue(R.string.host));
                }

                // The reply's text is built by a new ReplyContentProvider from the reply's action
                // id, not taken from the provider passed into bind.
                FormattedConversation replyContent = new ReplyContentProvider().getContent(replyData.getActionId());

                hostMessageView.bind(replyData, replyContent);

                LayoutParams separatorParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                separatorParam.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
                separatorParam.addRule(BELOW, R.id.guest_message_view);
                replyView.setLayoutParams(separatorParam);

                replyContainer = new RelativeLayout(getContext());

                LayoutParams authorParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                authorParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                authorParam.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
                hostUserProfileView.setLayoutParams(authorParam);
                replyContainer.addView(hostUserProfileView);

                LayoutParams messageParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                messageParam.addRule(RelativeLayout.BELOW, R.id.host_user_profile_view);

                hostMessageView.setLayoutParams(messageParam);
                replyContainer.addView(hostMessageView);

                replyView.addView(replyContainer);
                addView(replyView);
            }
    }

    /**
     * The guest message is bound first, then the host reply is added when one is cached.
     */
    @Override
    protected void bind(MessageData messageData, FormattedBaseMessage content) {
        guestMessageView.bind(messageData, content);
        addHostReply(messageData);
    }
}
