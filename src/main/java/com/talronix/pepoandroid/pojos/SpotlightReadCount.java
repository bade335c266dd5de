/*
 * Keeps a message id and a position backed by a raw JSON object. Each setter that changes a value
 * writes it into that JSON and saves the whole entity at once, while setting an unchanged value
 * only logs.
 */
package com.talronix.pepoandroid.pojos;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.SpotlightReadCountsEntityModel;

import org.json.JSONObject;

public class SpotlightReadCount extends RawJsonData {
    private long messageId;
    private int position;

    public long getMessageId() {
        return messageId;
    }

    public int getPosition() {
        return position;
    }

    public SpotlightReadCount(JSONObject json) {
        // A null object leaves both fields at 0.
        parseJson(json);
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        if (json != null) {
            messageId = json.optLong("message_id");
            position = json.optInt("position");
        }
    }

    public void setPosition(int position) {
        // An equal value skips both the JSON write and the database save.
        if (position == this.position) {
            Log.d("SpotlightReadCount","setPosition:: position unchanged");
        } else {
            Log.d("SpotlightReadCount","setPosition:: new position = "+position);
            this.position = position;
            // Writes the value into the JSON from getJson before saving; if the put fails it is
            // only printed, and the save still runs.
            JSONObject json = getJson();
            try {
                json.putOpt("position", position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveToDatabase();
        }
    }

    public void setMessageId(long messageId) {
        if (messageId == this.messageId) {
            Log.d("SpotlightReadCount","setMessageId:: messageId unchanged");
        } else {
            Log.d("SpotlightReadCount","setPosition:: new messageId = "+messageId);
            this.messageId = messageId;
            JSONObject json = getJson();
            try {
                json.putOpt("message_id", messageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveToDatabase();
        }
    }

    /**
     * Every real change forces an insert-or-update, so changing both fields writes twice.
     */
    private void saveToDatabase() {
        SpotlightReadCountsEntityModel.getInstance().forceInsertOrUpdateEntity(this);
    }
}
