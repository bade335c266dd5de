/*
 * Base of the feed content items: holds display text that fromJson sets from display_text, an
 * empty string when that key is absent.
 */
package com.talronix.pepoandroid.pojos.feed2;

import org.json.JSONObject;

public class TextContent {

    private String displayText = null;


    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void fromJson(JSONObject json) {
        setDisplayText(json.optString("display_text"));
    }
}
