/*
 * An ActivityData built straight from JSON, adding no fields.
 */
package com.talronix.pepoandroid.pojos.feed;

import org.json.JSONObject;

public class MyActivityData extends ActivityData {

    public MyActivityData(JSONObject json){
        parseJson(json);
    }
}
