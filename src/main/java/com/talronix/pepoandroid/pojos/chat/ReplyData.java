/*
 * A message parsed like any other, plus its parent message id. MessageItem builds one when the
 * JSON has parent_message_id and no reply is cached.
 */
package com.talronix.pepoandroid.pojos.chat;

import org.json.JSONObject;

public class ReplyData extends BaseMessageData {

    private long parentMessageId;

    public long getParentMessageId() { return parentMessageId; }

    public ReplyData( JSONObject jsonObject ) {
        logTag = "ReplyData";
        parseJson( jsonObject );
    }

    @Override
    public void parseJson( JSONObject jsonObject ) {
        super.parseJson( jsonObject );

        // Read after the base parse; it is 0 when the key is absent.
        this.parentMessageId = jsonObject.optLong( "parent_message_id" );
    }

    @Override
    public String getActionKind() { return "reply"; }
}
