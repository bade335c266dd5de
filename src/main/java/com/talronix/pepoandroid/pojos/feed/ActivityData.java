/*
 * Holds a feed activity's message and conversation ids and kind texts, read on top of the base
 * payload fields.
 */
package com.talronix.pepoandroid.pojos.feed;

import com.talronix.pepoandroid.pojos.PayloadData;

import org.json.JSONObject;

public class ActivityData extends PayloadData {

    private String kind;
    private String subKind;
    private long messageId;
    private long conversationId;

    public long getConversationId() {
        return conversationId;
    }

    @Override
    public void parseJson(JSONObject activityObj) {
        super.parseJson(activityObj);

        // The opt getters never throw: missing ids become 0 and missing kinds become empty text.
        messageId        = activityObj.optLong("message_id");
        conversationId   = activityObj.optLong("conversation_id");
        kind             = activityObj.optString("kind");
        subKind          = activityObj.optString("sub_kind");
    }

    public long getMessageId() {
        return messageId;
    }
}
