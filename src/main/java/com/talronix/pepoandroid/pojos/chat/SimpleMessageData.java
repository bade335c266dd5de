/*
 * A MessageData parsed the same way, with no added fields or behavior.
 */
package com.talronix.pepoandroid.pojos.chat;

import org.json.JSONObject;

public class SimpleMessageData extends MessageData
{
    public SimpleMessageData(JSONObject jsonObject) {
        super(jsonObject);
    }
}
