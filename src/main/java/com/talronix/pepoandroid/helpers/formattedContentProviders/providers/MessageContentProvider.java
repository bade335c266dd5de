/*
 * Supplies FormattedReply objects for messages loaded through CachedEntityGetter, using the base
 * class's cache and typing the results as FormattedReply.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.BaseData;

public class MessageContentProvider extends FormattedContentProvider {

    public MessageContentProvider() {
    }

    /**
     * Delegates to super.getContent through getMessageContent; calling this.getContent there
     * instead would recurse without end.
     */
    public FormattedReply getContent(String id) {
        return getMessageContent(id);
    }

    protected FormattedBaseData createContent(BaseData data) {
        return createMessageContent(data);
    }

    public FormattedReply getMessageContent(String id) {
        return (FormattedReply) super.getContent(id);
    }

    /**
     * Converts the numeric id to its decimal string, so 42 looks up the same entry as "42".
     */
    public FormattedReply getContentById(long id) {
        return (FormattedReply) super.getContent(String.valueOf(id));
    }

    @Override
    protected BaseData loadEntity(String id) {
        return CachedEntityGetter.getInstance().getMessageData(id);
    }

    protected FormattedReply createMessageContent(BaseData data) {
        FormattedReply message;
        if (data == null) {
            message = null;
        } else {
            // Loaded data is taken to be MessageData; any other BaseData throws ClassCastException
            // here.
            MessageData messageData = (MessageData) data;
            message = new FormattedReply(messageData);
        }
        return message;
    }
}
