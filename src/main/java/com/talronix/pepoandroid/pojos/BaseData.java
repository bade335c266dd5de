/*
 * Holds the fields every parsed object shares: an id, an update stamp (uts) and a placeholder
 * flag, all filled from a JSON object. Subclasses override parseJson and call this version first,
 * then read their own keys from the same object. The id is also exposed as the action id for
 * analytics events, while kind, subkind and extra data are left null for subclasses to supply.
 */
package com.talronix.pepoandroid.pojos;

import android.util.Log;

import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;

import org.json.JSONObject;

public abstract class BaseData implements ActionEvent.ActionData {
    private String id = null;
    /**
     * Update stamp. When "uts" is missing, parseJson and refreshUts both set it to the negative
     * current time in milliseconds, so locally stamped values are below zero.
     */
    protected double uts = 0.0;
    private boolean placeholder = false;

    /**
     * Protected so that only subclasses can assign an id directly; everyone else gets it through
     * parseJson.
     */
    protected void setId(String id) {
        this.id = id;
    }

    public void setUts(double uts) {
        this.uts = uts;
    }

    public void parseJson(JSONObject data) {
        // Null or empty input only logs. The id, uts and placeholder flag keep their previous values.
        if(data == null || data.length() <= 0)
        {
            Log.e("BaseData","Something is not right. data may be null or has zero length. See further logs");
            if(data == null)
                Log.e("BaseData","Something is not right. data is null");
            else
                Log.e("BaseData","Something is not right. data length is 0. " +
                    "\n\t" + "data.length() = " + data.length() + " " +
                    "\n\t" + "data = " + data);
            return;
        }
        // Every real parse clears placeholder; callers mark it again through setPlaceholder.
        placeholder = false;
        try {
            if(data.has("id")) {
                // When "id" is absent, the previous id is kept and only a log line is written.
                id = data.getString("id");
            }
            else
            {
                Log.e("BaseData","data does not have key id see for your self!" +
                        "\n\t" + "data = " + data);
            }
            // The fallback is computed per call, e.g. at 1500 ms since the epoch a missing "uts"
            // gives -1500.0.
            uts = data.optDouble("uts", -System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshUts() {
        uts = -System.currentTimeMillis();
    }

    public double getUts() {
        return uts;
    }

    @Override
    public String getActionId() {
        return id;
    }

    @Override
    public String getActionKind() {
        return null;
    }

    @Override
    public String getActionSubkind() {
        return null;
    }

    @Override
    public String getActionExtraData() {
        return null;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }
}
