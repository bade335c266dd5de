/*
 * Shows a single message body in one BaseMessageView. It is as wide as the screen, with a dp_5 top
 * margin, and is added once in the constructor. Binding, the listener and reset are each passed
 * straight to that inner view.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;

import com.talronix.pepoandroid.customview.messageview.BaseMessageView;
import com.talronix.pepoandroid.customview.messageview.SpotlightMessageView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

public class SingleMessageView extends BaseFeedMessageView {

    private BaseMessageView messageView;

    public SingleMessageView(Context context) {
        super(context);

        messageView = new BaseMessageView(context, AppGlobals.screenWidthPx,10);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_5), 0, 0);
        messageView.setLayoutParams(params);

        addView(messageView);
    }

    @Override
    protected void bind(MessageData messageData, FormattedBaseMessage content) {
        messageView.bind(messageData, content);
    }

    @Override
    public void setBaseFeedMessageListener(SpotlightMessageView.SpotlightMessageInteractionListener listener) {
        messageView.setBaseMessageInteractionInterface(listener);
    }

    @Override
    public void reset() {
        // Only unbinds the inner view. The view stays attached for reuse.
        messageView.unbind();
    }
}
