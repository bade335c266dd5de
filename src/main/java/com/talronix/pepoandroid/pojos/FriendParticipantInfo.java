/*
 * Parses a friend-participant count and a creator-friend flag from JSON, after BaseData has done
 * its own parsing.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class FriendParticipantInfo extends BaseData {

    private Integer friendParticipantCount = 0;
    private Boolean creatorFriend = false;
    private Long longId;

    public FriendParticipantInfo(JSONObject jsonObject) {
        parseJson(jsonObject);
    }


    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);

        // A null or empty object keeps the defaults: a count of 0, not a creator friend, and a
        // null longId.
        if (null == json || json.length() <= 0) {
            return;
        }

        longId = Long.valueOf(getActionId());
        friendParticipantCount = json.optInt("friend_participant_count");
        // Any nonzero value counts as true, so 2 also gives true.
        creatorFriend = json.optInt("is_creator_friend") != 0;
    }

    public Boolean isCreatorFriend(){
        return creatorFriend;
    }

    public Integer getFriendParticipantCount() {
        return friendParticipantCount;
    }
}
