/*
 * Content item naming a user: display text plus user_id, read as a long and 0 when the key is
 * missing.
 */
package com.talronix.pepoandroid.pojos.feed2;

import org.json.JSONObject;

public class UserContent extends TextContent {

    private long userId;
    public UserContent(){

    }
    public UserContent(JSONObject inputData){
        fromJson(inputData);
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        setUserId(json.optLong("user_id"));
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
