/*
 * Reads an activity record's type string and time from JSON after the base fields and exposes both
 * read-only. Parsing happens once in the constructor, and a missing key is only logged, not
 * raised.
 */
package com.talronix.pepoandroid.pojos.chat;

import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity2 extends BaseData {

    private String activityType;
    private long actedAt;

    public Activity2(JSONObject jo) {
        parseJson(jo);
    }

    @Override
    public void parseJson(JSONObject jo) {
        super.parseJson(jo);

        // getString and getLong throw when a key is missing or can't be converted. activity_type
        // is read first, so a missing acted_at leaves the type set and actedAt at 0.
        try {
            this.activityType = jo.getString("activity_type");
            this.actedAt = jo.getLong("acted_at");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getActivityType() {
        return activityType;
    }

    public long getActedAt() {
        return actedAt;
    }
}
