/*
 * Reads a set of profile-edit permission flags from a JSON object once, at construction, and
 * exposes each one through a read-only getter.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class EditPermissions {


    boolean profilePicAllowed;
    boolean nameAllowed;
    boolean bioAllowed;
    boolean locationAllowed;
    boolean tagsAllowed;
    boolean fbDisconnectAllowed;


    public boolean isProfilePicAllowed() {
        return profilePicAllowed;
    }

    public boolean isNameAllowed() {
        return nameAllowed;
    }

    public boolean isBioAllowed() {
        return bioAllowed;
    }

    public boolean isLocationAllowed() {
        return locationAllowed;
    }

    public boolean isTagsAllowed() {
        return tagsAllowed;
    }

    public boolean isFbDisconnectAllowed() {
        return fbDisconnectAllowed;
    }

    /**
     * A null object leaves every flag false. Each flag is true only when its key holds exactly 1.
     * A missing key gives optInt's 0 and so false, and a value such as 2 is also false.
     */
    public EditPermissions(JSONObject jsonObject) {
        if (jsonObject != null) {
            bioAllowed = jsonObject.optInt("edit_bio_allowed") == 1;
            nameAllowed = jsonObject.optInt("edit_name_allowed") == 1;
            locationAllowed = jsonObject.optInt("edit_location_allowed") == 1;
            profilePicAllowed = jsonObject.optInt("edit_profile_pic_allowed") == 1;
            tagsAllowed = jsonObject.optInt("edit_tags_allowed") == 1;
            fbDisconnectAllowed = jsonObject.optInt("fb_disconnect_allowed") == 1;

        }
    }
}
