/*
 * Parses a post's totals, such as faves, views, messages and media, and its uts value from JSON,
 * after BaseData's own parsing. The source object is kept as rawData.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class PostStats extends BaseData {

    int totalFaves;
    int totalParticipants;
    int totalMessages;
    int totalReactions;
    int totalViews;
    /**
     * Filled from the same total_faves key as totalFaves, so the two hold equal values after a
     * parse of non-empty input.
     */
    int favesTotal;
    int totalImages;
    int totalVideos;
    int totalWebpages;
    int totalMedia;

    public int getTotalMedia() {
        return totalMedia;
    }

    private JSONObject rawData = new JSONObject();

    public PostStats(JSONObject jsonObject) {
        parseJson(jsonObject);
    }

    @Override
    public double getUts() {
        return uts;
    }

    public int getTotalFaves() {
        return totalFaves;
    }

    public int getTotalReactions() {
        return totalReactions;
    }

    public int getTotalViews() {
        return totalViews;
    }

    public int getTotalParticipants() {
        return totalParticipants;
    }

    public int getFavesTotal() {
        return favesTotal;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);

        // Null or empty input keeps all totals at 0, leaves uts as BaseData's parsing set it, and
        // leaves rawData as an empty object.
        if (json == null || json.length() == 0) {
            return;
        }

        totalFaves = json.optInt("total_faves");
        totalParticipants = json.optInt("total_participants");
        totalViews = json.optInt("total_views");
        totalMessages = json.optInt("total_messages");
        totalReactions = json.optInt("total_reactions");
        totalImages = json.optInt("total_images");
        totalVideos = json.optInt("total_videos");
        totalWebpages = json.optInt("total_webpages");
        totalMedia = json.optInt("total_media");
        favesTotal = json.optInt("total_faves");
        // optDouble returns NaN when uts is missing.
        uts = json.optDouble("uts");

        // Stores the caller's object itself, so later edits to that object show through rawData.
        rawData = json;

    }
}
