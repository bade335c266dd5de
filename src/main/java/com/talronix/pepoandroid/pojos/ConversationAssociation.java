/*
 * Holds the current user's relation to one conversation (creator, participant, co-host, faved,
 * muted), parsed from 0/1 integers on top of the raw JSON kept by RawJsonData. setFaved changes
 * the flag, writes the same change into the raw JSON, and then stores this object through the
 * association entity model.
 */
package com.talronix.pepoandroid.pojos;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationAssociationsEntityModel;

import org.json.JSONObject;

public class ConversationAssociation extends RawJsonData {
    boolean isCreator = false;
    boolean isParticipant = false;
    boolean isCoHost = false;
    boolean isFaved = false;
    boolean isMuted = false;

    public boolean isFaved() {
        return isFaved;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isCreator() {
        return isCreator;
    }

    public boolean isParticipant() {
        return isParticipant;
    }

    public boolean isCoHost() {
        return isCoHost;
    }

    public boolean isHost() {
        // A creator counts as a host even when is_co_host is 0.
        return isCreator || isCoHost;
    }

    public void setFaved(boolean isFaved) {
        // Returns before the JSON write and the database save when nothing changes.
        if (isFaved == this.isFaved) {
            Log.d("ConversationAssociation", "setFaved:: fave status unchanged");
            return;
        }
        this.isFaved = isFaved;
        try {
            // Keeps the raw JSON in step with the field, using the same 1/0 form that parseJson
            // reads.
            getJson().putOpt("is_faved", isFaved ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if the JSON write failed, since that exception is caught above.
        saveToDatabase();
    }

    public ConversationAssociation(JSONObject data) {
        parseJson(data);
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        if (data == null || data.length() == 0) {
            return;
        }
        // Any nonzero integer counts as true, so "is_faved": 2 sets the flag; a missing key reads
        // as 0 and gives false.
        isCreator = data.optInt("is_creator", 0) != 0;
        isFaved = data.optInt("is_faved", 0) != 0;
        isParticipant = data.optInt("is_participant", 0) != 0;
        isCoHost = data.optInt("is_co_host", 0) != 0;
        isMuted = data.optInt("is_muted", 0) != 0;
    }

    private void saveToDatabase() {
        ConversationAssociationsEntityModel.getInstance().forceInsertOrUpdateEntity(this);
    }
}
