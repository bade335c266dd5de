/*
 * Loads a queued message by its timestamp id and rebuilds it as MessageData from the "message"
 * object of its send payload. Formatting and caching are inherited from the parent.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.PendingMessage;

import org.json.JSONObject;

public class PendingMessageContentProvider extends MessageContentProvider {
    @Override
    protected BaseData loadEntity(String id) {
        // The id must be a decimal long, e.g. "12345" becomes 12345; anything else throws
        // NumberFormatException.
        long timeStamp = Long.valueOf(id);
        PendingMessage pendingMessageObject = CachedEntityGetter.getInstance().getPendingMessageObject(timeStamp);
        if (pendingMessageObject != null && pendingMessageObject.toJson() != null) {
            JSONObject messageJson = pendingMessageObject.toSendPayload().optJSONObject("message");
            if (messageJson != null) {
                return new MessageData(messageJson);
            }
        }
        return null;
    }
}
