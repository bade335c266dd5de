/*
 * Formats a reply record as message text and adds its entity spans as soon as the object is built.
 * getConversation reaches the stored entity through super.getMessage, which reads the base field
 * directly, so the getEntityData and getMessage overrides never call each other in a loop.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content;

import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;

public class FormattedConversation extends FormattedBaseMessage {

    @Override
    public BaseData getEntityData() {
        return getConversation();
    }

    @Override
    public BaseMessageData getMessage() {
        return getConversation();
    }

    public ReplyData getConversation() {
        return (ReplyData)super.getMessage();
    }

    public FormattedConversation(ReplyData conversation, MessageListener listener) {
        super(conversation, listener);
        replacePlaceholders();
    }

    public FormattedConversation(ReplyData conversation) {
        super(conversation);
        replacePlaceholders();
    }
}
