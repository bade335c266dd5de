/*
 * Holds a profile's external links read from JSON, and builds site profile URLs from the three
 * username fields. The constructor and later update calls share one merge path: each key present
 * in the JSON replaces the stored value and each absent key keeps it, so partial objects can be
 * applied one after another.
 */
package com.talronix.pepoandroid.pojos.social;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * user_profile.external_links: the links shown on a profile. The keys are the ones the edit page
 * sends to update-profile (facebook_url, twitter_url, instagram_username, linkedin_url,
 * website_url, medium_username, snapchat_username); the username links are opened as profile
 * pages of those sites.
 */
public class SocialLinks {

    private String facebookUrl;
    private String twitterUrl;
    private String instagramUsername;
    private String linkedinUrl;
    private String websiteUrl;
    private String mediumUsername;
    private String snapchatUsername;

    public SocialLinks(JSONObject json) {
        update(json);
    }

    /**
     * Only keys present in json change; a null json changes nothing.
     */
    public void update(JSONObject json) {
        if (json == null) {
            return;
        }
        // On the first call, from the constructor, every field is still null, so a key absent from
        // that JSON leaves its field null.
        facebookUrl = json.optString("facebook_url", facebookUrl);
        twitterUrl = json.optString("twitter_url", twitterUrl);
        instagramUsername = json.optString("instagram_username", instagramUsername);
        linkedinUrl = json.optString("linkedin_url", linkedinUrl);
        websiteUrl = json.optString("website_url", websiteUrl);
        mediumUsername = json.optString("medium_username", mediumUsername);
        snapchatUsername = json.optString("snapchat_username", snapchatUsername);
    }

    private static String profileUrl(String prefix, String username) {
        return TextUtils.isEmpty(username) ? null : prefix + username;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getInstagramUsername() {
        return instagramUsername;
    }

    public String getInstagramUrl() {
        return profileUrl("https://www.instagram.com/", instagramUsername);
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * Another name for getWebsiteUrl; both return the same field.
     */
    public String getWebpageUrl() {
        return websiteUrl;
    }

    public String getMediumUsername() {
        return mediumUsername;
    }

    public String getMediumUrl() {
        return profileUrl("https://medium.com/@", mediumUsername);
    }

    public String getSnapchatUsername() {
        return snapchatUsername;
    }

    public String getSnapchatUrl() {
        return profileUrl("https://www.snapchat.com/add/", snapchatUsername);
    }
}
