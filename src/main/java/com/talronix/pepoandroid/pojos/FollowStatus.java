/*
 * Holds two follow flags parsed from integer fields, where non-zero means true; setFollowee lets
 * callers change one flag in memory without touching the JSON.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class FollowStatus extends BaseData {
    private boolean isFollower, isFollowee;

    public boolean getIsFollower() {
        return isFollower;
    }

    public boolean getIsFollowee() {
        return isFollowee;
    }

    /**
     * Constructor creates follow status from json
     *
     * @param json : Json data representing a follow status
     */
    public FollowStatus(JSONObject json) {
        // With null input both flags stay false and the base parse is skipped.
        if (json != null) {
            parseJson(json);
        }
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        isFollowee = json.optInt("is_followee", 0) != 0;
        isFollower = json.optInt("is_follower", 0) != 0;
    }

    public void setFollowee(boolean flag) {
        isFollowee = flag;
    }
}
