/*
 * Keeps the JSON object used to parse the base fields, so it can be edited and written out again.
 * getJson creates an empty object when none is set and adds "id" and "uts" from the fields when
 * those keys are missing.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class RawJsonData extends BaseData{
    private JSONObject json = null;

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Missing keys are added and present ones never overwritten, so values from the parsed JSON
     * win. putOpt skips a null id, so the id key stays absent until one is known.
     */
    public JSONObject getJson() {
        if(json == null)
        {
            json = new JSONObject();
        }

        if(!json.has("id"))
        {
            try {
                json.putOpt("id",getActionId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!json.has("uts"))
        {
            try {
                json.putOpt("uts",uts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public String toJsonString()
    {
        return getJson().toString();
    }

    @Override
    public void setUts(double uts)
    {
        // Updates the field and the JSON together so they stay equal; getJson creates the JSON
        // first if none exists.
        super.setUts(uts);
        try {
            getJson().putOpt("uts", uts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        // Stores the caller's object itself, so later edits through getJson, e.g. setFaved, change
        // that same object.
        setJson(data);
    }
}
