/*
 * Supplies FormattedConversation objects for replies loaded through CachedEntityGetter, reusing
 * the base class's per-entity cache.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedConversation;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.BaseData;

public class ReplyContentProvider extends FormattedContentProvider {
    /**
     * Narrows the return type. getReplyContent goes to super.getContent, so there is no recursion
     * back into this method.
     */
    public FormattedConversation getContent(String id) {
        return getReplyContent(id);
    }

    protected FormattedBaseData createContent(BaseData data) {
        return createReplyContent(data);
    }


    /**
     * Passes the numeric id as its decimal string, so 7 and "7" hit the same entry.
     */
    public FormattedConversation getReplyContentById(long id) {
        return (FormattedConversation) super.getContent(String.valueOf(id));
    }

    public FormattedConversation getReplyContent(String id) {
        return (FormattedConversation) super.getContent(id);
    }

    @Override
    protected BaseData loadEntity(String id) {
        return CachedEntityGetter.getInstance().getReplyData(id);
    }

    /**
     * Returns null for null data; the base class logs a null result and leaves it out of the
     * cache.
     */
    protected FormattedConversation createReplyContent(BaseData data) {
        FormattedConversation message;
        if (data == null) {
            message = null;
        } else {
            // Throws ClassCastException if loadEntity returned anything other than ReplyData.
            ReplyData replyData = (ReplyData) data;
            message = new FormattedConversation(replyData);
        }
        return message;
    }
}
