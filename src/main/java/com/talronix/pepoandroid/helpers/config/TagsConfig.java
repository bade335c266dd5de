/*
 * Holds tag rules as a single shared instance with built-in defaults: the maximum count, the
 * maximum length, a splitting regex and a validation regex. They are read through static getters
 * and refreshed by update from the config's "tags" object.
 */
package com.talronix.pepoandroid.helpers.config;

import org.json.JSONObject;

public class TagsConfig {

    private static final TagsConfig instance = new TagsConfig();

    public static TagsConfig getInstance() {
        return instance;
    }

    public static String
            tagsKey = "tags",
            allowedByUserKey = "allowed_by_user",
            delimiterRegexKey = "delimiter_regex",
            tagMaxCharKey = "tag_max_char",
            validationRegexKey = "validation_regex";

    private int
            maxTags = 6,
            tagMaxChar = 32;

    /**
     * The default delimiter splits on a comma or a period with any surrounding spaces, or on a run
     * of two or more spaces.
     */
    private String
            delimiterRegex = "\\s{0,},\\s{0,}|\\s{0,}\\.\\s{0,}|\\s{2,}",
            validationRegex = "^(?!\\s)[\\p{L}\\p{N}&\u00e2\u20ac\u2122\\-\\s]+(?<!\\s)$";

    public static int getMaxTags() {
        return getInstance().maxTags;
    }

    public static int getTagMaxChar() {
        return getInstance().tagMaxChar;
    }

    public static String getDelimiterRegex() {
        return getInstance().delimiterRegex;
    }

    public static String getValidationRegex() {
        return getInstance().validationRegex;
    }

    private TagsConfig() {
    }

    public void update(JSONObject configJSON) {

        // configJSON must be non-null. The user's tag limit comes from allowed_by_user, and each
        // absent key keeps the current value, so a partial tags object changes only the keys it
        // contains.
        JSONObject tagsObject = configJSON.optJSONObject(tagsKey);
        if (tagsObject != null) {
            maxTags = tagsObject.optInt(allowedByUserKey, maxTags);
            tagMaxChar = tagsObject.optInt(tagMaxCharKey, tagMaxChar);
            delimiterRegex = tagsObject.optString(delimiterRegexKey, delimiterRegex);
            validationRegex = tagsObject.optString(validationRegexKey, validationRegex);
        }
    }
}
