/*
 * Reads the signed-in user from the response's data.user object and pushes it into shared state,
 * in order: the preferences, the sign-up flow flags, the application identity, and then a refresh
 * of the global user that getCurrentUser returns. Any parse failure is printed, and the steps
 * after it do not run.
 */
package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responsible for parsing and storing the current user
 */
public class CurrentUserParser {

    public UserData getCurrentUser() {
        return AppGlobals.currentUser;
    }

    /**
     * Constructor
     * @param jsonData JsonObject containing user data
     */
    public CurrentUserParser(JSONObject jsonData) {
        try {
            // "data", "user", "badge" and "id" are required and are all read before any write, so
            // if one is missing nothing below is stored.
            JSONObject dataJson = jsonData.getJSONObject("data");
            JSONObject userJson = dataJson.getJSONObject("user");
            String userImageUrl = userJson.optString("profile_img", "");
            String userFullName = userJson.optString("full_name", "");
            String badge = userJson.getString("badge");

            int userId = userJson.getInt("id");
            if (dataJson.has("facebook_connect_params")) {
                String facebookId = dataJson.getJSONObject("facebook_connect_params").optString("id");
                UserPreferences.getInstance().setFbUserId(facebookId).commit();
            }

            if (dataJson.has("go_to_page_flags")) {
                SignUpFlowManager.getInstance().applyServerFlags(dataJson.optJSONObject("go_to_page_flags"));
            }

            // The core profile fields are chained and committed together; a missing name or image
            // is stored as an empty string.
            UserPreferences.getInstance().setUserId(userId).setUserName(userFullName).setBadge(badge).setProfileImagePath(userImageUrl).commit();
            if (dataJson.has("full_name_validation_regex")) {
                // Only a JSON array is kept, and it is stored as its JSON text; a value of any
                // other type is ignored.
                JSONArray regex = dataJson.optJSONArray("full_name_validation_regex");
                if (regex != null) {
                    UserPreferences.getInstance().setFullNameValidationRegex(regex.toString()).commit();
                }
            }
            AppGlobals.application.setUserIdentity(String.valueOf(userId), "", userFullName);
            CommonUtils.refreshCurrentUser();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
