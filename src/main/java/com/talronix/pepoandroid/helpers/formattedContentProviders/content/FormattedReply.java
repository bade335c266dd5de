/*
 * Formats a message record as reply text, with entity spans applied in both constructors. getReply
 * casts the entity read through super.getMessage, so getEntityData, getMessage and getReply all
 * return the same stored MessageData.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content;

import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;

public class FormattedReply extends FormattedBaseMessage {

    @Override
    public BaseData getEntityData() {
        return getReply();
    }

    @Override
    public BaseMessageData getMessage() {
        return getReply();
    }

    public MessageData getReply() {
        return (MessageData)super.getMessage();
    }

    public FormattedReply(MessageData reply, MessageListener listener) {
        super(reply, listener);
        replacePlaceholders();
    }

    public FormattedReply(MessageData reply) {
        super(reply);
        replacePlaceholders();
    }
}
