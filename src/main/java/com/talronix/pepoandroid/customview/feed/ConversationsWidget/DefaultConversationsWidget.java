/*
 * Variant of ConversationsWidget that adds nothing, keeping the parent's adapter, data and click
 * handling.
 */
package com.talronix.pepoandroid.customview.feed.ConversationsWidget;

import android.content.Context;

public class DefaultConversationsWidget extends ConversationsWidget {

    public DefaultConversationsWidget(Context context) {
        super(context);
    }

}
