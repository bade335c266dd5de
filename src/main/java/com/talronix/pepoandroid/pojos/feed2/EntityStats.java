/*
 * Holds an entity's counters, parsed from JSON when constructed, with a setter so the reaction
 * count can be changed after parsing.
 */
package com.talronix.pepoandroid.pojos.feed2;

import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

public class EntityStats extends BaseData {
    int totalFaves, totalParticipants, totalViews,
                totalMessages, totalMedia, totalReactions,
            totalReplies, totalImages, totalVideos, totalWebpages;

    public EntityStats(JSONObject data) {

        parseJson(data);
    }

    public void setTotalReactions(int totalReactions) {
        this.totalReactions = totalReactions;
    }

    @Override
    public void parseJson(JSONObject data) {
        // The uts read below is assigned after the parent parser runs, so this value is the one
        // kept.
        super.parseJson(data);
        if(data != null)
        {
            // Missing counters become 0 through optInt, and a null object leaves every counter at
            // its default of 0.
            totalFaves = data.optInt("total_faves");
            totalParticipants = data.optInt("total_participants");
            totalViews = data.optInt("total_views");
            totalMessages = data.optInt("total_messages");
            totalReactions = data.optInt("total_reactions");
            totalReplies = data.optInt("total_replies");
            totalImages = data.optInt("total_images");
            totalVideos = data.optInt("total_videos");
            totalWebpages = data.optInt("total_webpages");
            totalMedia = data.optInt("total_media");
            // optDouble gives NaN, not 0, when uts is absent.
            uts = data.optDouble("uts");
        }
    }

    public int getTotalReplies() {
        return totalReplies;
    }

    public int getTotalReactions() {
        return totalReactions;
    }

    public int getTotalViews() {
        return totalViews;
    }

    @Override
    public double getUts() {
        return uts;
    }
}
