package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.DateUtils;

import org.json.JSONObject;

/**
 * Model class for the expiry data of a reaction
 */
public class ReactionExpiry {
    long startTimestamp, expiryTimestamp;
    String defaultReaction;
    String userReaction;

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    private int expiry;

    /**
     * Instantiates a new Reaction expiry.
     *
     * @param json Json object.
     */
    public ReactionExpiry(JSONObject json) {

        // json must not be null. Missing keys give 0 or an empty string.
        startTimestamp = json.optLong("start_timestamp");
        expiryTimestamp = json.optLong("expiry_timestamp");
        defaultReaction = json.optString("default_reaction");
        userReaction = json.optString("user_reaction");
        expiry = json.optInt("expiry");

    }

    /**
     * Is expired boolean.
     *
     * @return the boolean
     */
    public boolean isExpired() {
        // Only expiry_timestamp is consulted; start_timestamp and expiry do not affect the result.
        return DateUtils.isInPast(getExpiryTimestamp());
    }

    /**
     * Gets default reaction.
     *
     * @return the default reaction
     */
    public String getDefaultReaction() {
        return defaultReaction;
    }

    /** The reaction the user gave this spotlight; empty when none. */
    public String getUserReaction() {
        return userReaction;
    }
}
