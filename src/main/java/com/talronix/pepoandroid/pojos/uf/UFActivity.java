package com.talronix.pepoandroid.pojos.uf;

import com.talronix.pepoandroid.pojos.feed.ActivityData;

import org.json.JSONObject;

/**
 * Activity data for a user's profile feed, built from its JSON.
 */
public class UFActivity extends ActivityData {

    public UFActivity(JSONObject json){
        parseJson(json);
    }
}
