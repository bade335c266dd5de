/*
 * Shows a spotlighted message body by wrapping the messageview package's SpotlightMessageView,
 * which shares this class's simple name and so is written fully qualified. The inner view is as
 * wide as the screen with a dp_10 top margin. Binding and the listener are passed straight to it.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

public class SpotlightMessageView extends BaseFeedMessageView {

    private com.talronix.pepoandroid.customview.messageview.SpotlightMessageView spotlightView;

    public SpotlightMessageView(Context context) {
        super(context);

        spotlightView = new com.talronix.pepoandroid.customview.messageview.SpotlightMessageView(context, AppGlobals.screenWidthPx,10);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_10), 0, 0);
        spotlightView.setLayoutParams(params);

        addView(spotlightView);
    }

    @Override
    protected void bind(MessageData messageData, FormattedBaseMessage content) {

        // The content must be a FormattedReply, or this cast throws ClassCastException.
        spotlightView.bindMessage(messageData, (FormattedReply) content);
    }

        @Override
        public void setBaseFeedMessageListener(com.talronix.pepoandroid.customview.messageview.SpotlightMessageView.SpotlightMessageInteractionListener listener) {

        // The listener is set on the inner view as its spotlight interaction listener.
        spotlightView.setSpotlightMessageInteractionListener(listener);
    }
}
