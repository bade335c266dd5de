/*
 * Abstract base for feed message views: every instance gets the same fixed view id, and subclasses
 * must implement binding of message data with its formatted form and accept a spotlight
 * interaction listener.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;

import com.talronix.pepoandroid.customview.messageview.SpotlightMessageView;
import com.talronix.pepoandroid.customview.trackable.TrackableRelativeLayout;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

public abstract class BaseFeedMessageView extends TrackableRelativeLayout {

    public BaseFeedMessageView(Context context) {
        super(context);
        setId(R.id.base_feed_message_view);
    }

    protected abstract void bind(MessageData messageData, FormattedBaseMessage feedMessage);
    /**
     * The default does nothing; subclasses override it when they hold state to clear.
     */
    protected void reset() {};
    public abstract void setBaseFeedMessageListener(SpotlightMessageView.SpotlightMessageInteractionListener spotlightChatListener);
}
