/*
 * Holds an announcement's heading and text content as JSON, plus whether it was shown, all read
 * from a JSON object on construction.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class Announcement extends RawJsonData {

    public Announcement(JSONObject data) {
        this.parseJson(data);
    }

    private JSONObject heading, textContent;

    private boolean shown;

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        if(data == null || data.length() == 0) return;
        heading = data.optJSONObject("heading");
        textContent = data.optJSONObject("text_content");
        // A missing is_shown defaults to 0 and so means false; any nonzero value, such as 1 or 2,
        // means shown.
        shown = data.optInt("is_shown", 0) != 0;
    }

    public JSONObject getHeading() {
        return heading;
    }

    public JSONObject getTextContent() {
        return textContent;
    }

    public boolean isShown() {
        return shown;
    }
}
