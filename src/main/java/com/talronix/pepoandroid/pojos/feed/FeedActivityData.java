/*
 * An ActivityData built straight from JSON, adding no fields.
 */
package com.talronix.pepoandroid.pojos.feed;

import org.json.JSONObject;

public class FeedActivityData extends ActivityData {

    public FeedActivityData(JSONObject json){
        parseJson(json);
    }

}
