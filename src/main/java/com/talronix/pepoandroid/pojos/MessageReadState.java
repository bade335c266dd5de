/*
 * Tracks a read position and count for a message, parsed from JSON and backed by the raw JSON that
 * RawJsonData keeps. Each setter updates both its field and that backing object, using the same
 * key that parseJson reads, so the two stay in step.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReadState extends RawJsonData {

    int id;
    long messageId;
    int count;
    int position;

    public long getMessageId() {
        return messageId;
    }

    public int getPosition() {
        return position;
    }

    public int getCount() {
        return count;
    }

    public void setPosition(int position) {
        this.position = position;
        JSONObject json = getJson();
        try {
            json.put("position",position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setCount(int count) {
        this.count = count;
        JSONObject json = getJson();
        try {
            json.put("count",count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setMessageId(long messageId) {
        this.messageId = messageId;
        JSONObject json = getJson();
        try {
            json.put("message_id",messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public MessageReadState(JSONObject jsonObject) {
        parseJson(jsonObject);
    }



    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);

        // Null or empty input keeps every field at 0.
        if (json == null || json.length() == 0) {
            return;
        }

        try {
            // id is required. If it is missing or not a number, the error is printed, id stays 0,
            // and the other fields are still read.
            id = json.getInt("id");
        } catch (Exception e) {
            e.printStackTrace();
        }



        messageId = json.optLong("message_id");
        count = json.optInt("count");
        position = json.optInt("position");
    }
}
