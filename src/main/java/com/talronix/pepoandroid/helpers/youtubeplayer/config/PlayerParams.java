/*
 * Builds the playerVars JSON for the YouTube IFrame player: autoplay and controls come from the
 * setters, defaulting to 0 and 1, while playsinline, rel and showinfo are fixed at 1, 0 and 0.
 */
package com.talronix.pepoandroid.helpers.youtubeplayer.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The playerVars of the YouTube IFrame player (autoplay, controls), 0 or 1 each.
 */
public class PlayerParams {

    private int autoplay = 0;
    private int controls = 1;

    /**
     * Stored as given; nothing keeps the value to 0 or 1.
     */
    public void setAutoplay(int autoplay) {
        this.autoplay = autoplay;
    }

    public void setControls(int controls) {
        this.controls = controls;
    }

    public JSONObject toJson() {
        JSONObject vars = new JSONObject();
        try {
            vars.put("autoplay", autoplay);
            vars.put("controls", controls);
            vars.put("playsinline", 1);
            vars.put("rel", 0);
            vars.put("showinfo", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vars;
    }
}
