/*
 * Holds post limits as a single shared instance, read through static getters and refreshed by
 * update from the config's "message" object.
 */
package com.talronix.pepoandroid.helpers.config;

import org.json.JSONObject;

public class PostLimitsConfig {

    private static final PostLimitsConfig instance = new PostLimitsConfig();

    public static PostLimitsConfig getInstance() {
        return instance;
    }

    public static String
            messageKey = "message",
            maxAllowedTagsKey = "max_allowed_tags",
            sharePopupCountKey = "after_post_share_pop_up_count";

    private int
            maxAllowedTags = 5,
            sharePopupCount = 10;

    public static int getMaxAllowedTags() {
        return getInstance().maxAllowedTags;
    }

    public static int getSharePopupCount() {
        return getInstance().sharePopupCount;
    }

    private PostLimitsConfig() {
    }

    public void update(JSONObject configJSON) {
        // configJSON must be non-null. A missing message object or key keeps the current value;
        // for example, maxAllowedTags stays at its default of 5.
        JSONObject messageObject = configJSON.optJSONObject(messageKey);
        if (messageObject != null) {
            maxAllowedTags = messageObject.optInt(maxAllowedTagsKey, maxAllowedTags);
            sharePopupCount = messageObject.optInt(sharePopupCountKey, sharePopupCount);
        }
    }
}
