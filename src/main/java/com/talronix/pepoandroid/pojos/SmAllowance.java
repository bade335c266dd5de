package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class SmAllowance extends BaseData {


    /**
     * Whether sm is allowed.
     *
     * @return true if sm is allowed
     */
    public boolean isSmAllowed() {
        return smAllowed;
    }

    boolean smAllowed;

    /**
     * Instantiates a new Sm allowance.
     *
     * @param responseData the response data
     */
    public SmAllowance(JSONObject responseData) {

        if (responseData != null) {
            parseJson(responseData);
        }
    }

    @Override
    public void parseJson(JSONObject responseData) {
        super.parseJson(responseData);
        // Only a value of exactly 1 allows sm. A missing key (or a null response, never parsed) means false.
        smAllowed = responseData.optInt("is_sm_allowed") == 1;
    }
}
