package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

/**
 * Holds a user's relationship flags for a conversation, each read from an integer field where any
 * non-zero value means true and a missing key means false.
 */
public class ConversationStatus extends BaseData {
    private boolean isFaved, isBlocked, isCreator, isParticipant, isCoHost, alreadyInvited;

    public boolean isBlockedFlag() {
        return isBlocked;
    }

    public boolean isCreatorFlag() {
        return isCreator;
    }

    public boolean isParticipantFlag() {
        return isParticipant;
    }

    public boolean isCoHostFlag() {
        return isCoHost;
    }

    public boolean isAlreadyInvitedFlag() {
        return alreadyInvited;
    }

    /**
     * Constructor.
     *
     * @param json Json object containing conversation status
     */
    public ConversationStatus(JSONObject json) {
        // A null object leaves every flag false, and the base parse is skipped as well.
        if (json != null){
            parseJson(json);
        }
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // For example "is_creator": 2 gives true, while "is_creator": 0 or no key gives false.
        isCreator = json.optInt("is_creator", 0) != 0;
        isFaved = json.optInt("is_faved", 0) != 0;
        isParticipant = json.optInt("is_participant", 0) != 0;
        isCoHost = json.optInt("is_co_host", 0) != 0;
        alreadyInvited = json.optInt("already_invited", 0) != 0;
        isBlocked = json.optInt("is_blocked", 0) != 0;
    }
}
