/*
 * Holds one contact's identifiers, read from JSON in the constructor; missing keys become empty
 * strings and a missing id becomes 0.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class UserContact extends BaseData {
    private int contactId;
    private String dialingCode, phoneNo, email, fbUserId ;

    public String getDialingCode() {
        return dialingCode;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public String getFbUserId() {
        return fbUserId;
    }


    public UserContact(JSONObject entityData) {
        parseJson(entityData);
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // This check runs after the base parse, so even a null or empty object reaches
        // super.parseJson; the string fields then stay null rather than empty.
        if (json == null || json.length() <=0) {
            return;
        }

        contactId = json.optInt("id");
        dialingCode = json.optString("dialing_code");
        phoneNo = json.optString("phone_no");
        email = json.optString("email");
        fbUserId =  json.optString("fb_user_id");

    }

}
