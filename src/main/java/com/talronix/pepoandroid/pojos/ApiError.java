package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

/**
 * Holds the error response from the api calls
 */
public class ApiError {

    private String displayText, displayHeading, action;

    /**
     * Instantiates a new Api error
     * @param value    response from api call
     */
    public ApiError(JSONObject value) {
        // value must hold an "err" object. Missing keys inside it give "".
        JSONObject errorObj = value.optJSONObject("err");
        displayText = errorObj.optString("display_text");
        displayHeading = errorObj.optString("display_heading");
        action = errorObj.optString("action");
    }

    /**
     * Action for error.
     *
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Gets display text for error.
     *
     * @return the text to be displayed to user
     */
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Gets display heading for error.
     *
     * @return the display heading
     */
    public String getDisplayHeading() {
        return displayHeading;
    }
}
