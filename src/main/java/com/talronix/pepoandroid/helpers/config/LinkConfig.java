/*
 * Holds the link-checking regex as a single shared instance, starting from a built-in pattern.
 * update replaces the pattern with the config's link_verification_regex when it is present, and
 * keeps the current one when that key or the whole config is missing.
 */
package com.talronix.pepoandroid.helpers.config;

import org.json.JSONObject;

public class LinkConfig {

    private static final LinkConfig instance = new LinkConfig();

    public static LinkConfig getInstance() {
        return instance;
    }

    private static String regexKey = "link_verification_regex";

    private String linkRegex =  "(?i)http([s]?)://\\w+(-\\w+)*\\.\\w[^\r\n\\s]*";

    public static String getLinkRegex() {
        return getInstance().linkRegex;
    }

    private LinkConfig() {
    }

    public void update(JSONObject configJSON) {
        if (configJSON != null) {
            linkRegex = configJSON.optString(regexKey, linkRegex);
        }
    }
}
