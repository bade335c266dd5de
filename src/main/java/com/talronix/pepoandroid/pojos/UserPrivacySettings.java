/*
 * Reads the settings-page visibility flags and the dialing code from a JSON object once, in the
 * constructor; the getters only return those values.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

/**
 * data.user_setting_permissions of get-settings: which rows the settings page shows (0/1 flags),
 * and the user's dialing code.
 */
public class UserPrivacySettings {

    private boolean emailNotifications;
    private boolean pushNotifications;
    private boolean smsNotifications;
    private boolean messageMe;
    private boolean deactivate;
    private boolean logout;
    private int dialCode;

    /**
     * The json must not be null. A flag is true only when its key reads as exactly 1, so a missing
     * key, a non-numeric string or a value such as 2 reads as false.
     */
    public UserPrivacySettings(JSONObject json) {
        emailNotifications = json.optInt("email_notifications") == 1;
        pushNotifications = json.optInt("push_notifications") == 1;
        smsNotifications = json.optInt("sms_notifications") == 1;
        messageMe = json.optInt("message_me") == 1;
        deactivate = json.optInt("deactivate_account") == 1;
        logout = json.optInt("logout") == 1;
        // A missing dialing_code gives 0, so a stored 0 cannot be told apart from an absent code.
        dialCode = json.optInt("dialing_code");
    }

    public boolean showEmailNotifications() {
        return emailNotifications;
    }

    public boolean showPushNotifications() {
        return pushNotifications;
    }

    public boolean showSmsNotifications() {
        return smsNotifications;
    }

    public boolean showMessageMe() {
        return messageMe;
    }

    public boolean showDeactivate() {
        return deactivate;
    }

    public boolean showLogout() {
        return logout;
    }

    public int getDialCode() {
        return dialCode;
    }
}
