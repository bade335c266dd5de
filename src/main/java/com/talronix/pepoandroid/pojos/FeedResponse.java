/*
 * Splits a feed API response into its parts and keeps each part as raw JSON for other code to
 * read. The constructor reads conversations, result_type and the array named by result_type with
 * throwing getters. Everything else is optional and stays null when absent. The result items are
 * then read by index through getResultCount and getResultAt.
 */
package com.talronix.pepoandroid.pojos;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedResponse {
    private JSONObject meta, users, conversationsJson = null, feedsMeta, messages = null, conversationStats = null;
    private JSONObject conversationReadCounts = null, conversationPermissions = null, conversationExtendedDetails = null,
            conversationRelations = null, replies = null, conversationAssociations = null;
    private JSONArray resultItems = null, views;
    private String resultType, viewType = "";
    private JSONObject recentActivityStats;


    public String getResultType() {
        return resultType;
    }

    public JSONObject getConversations() {
        return conversationsJson;
    }

    public JSONArray getResultItems() {
        return resultItems;
    }

    public JSONObject getMessages() {
        return messages;
    }

    public JSONObject getConversationStats() {
        return conversationStats;
    }

    public JSONObject getConversationReadCounts() {
        return conversationReadCounts;
    }

    public JSONObject getConversationPermissions() {
        return conversationPermissions;
    }

    public JSONObject getConversationExtendedDetails() {
        return conversationExtendedDetails;
    }

    public JSONObject getConversationRelations() {
        return conversationRelations;
    }

    public JSONObject getReplies() {
        return replies;
    }

    public JSONObject getConversationAssociations() {
        return conversationAssociations;
    }

    /**
     * A missing required key ends parsing in the catch, which only prints the trace. That field
     * and every later one stay null, and viewType keeps its empty default.
     */
    public FeedResponse(JSONObject response) {
        try {
             users = response.optJSONObject("users");
            conversationsJson = response.getJSONObject("conversations");
            resultType = response.getString("result_type");
            // The result array's key comes from the response itself: a result_type of "feeds"
            // means the items are read from the "feeds" key.
            resultItems = response.getJSONArray(resultType);
            // optString gives an empty string when view is absent.
            viewType = response.optString("view");
            Log.d(getClass().getName(), "ProcessFeedResponse ViewType::"+viewType);
            feedsMeta = response.optJSONObject("feeds_meta");
            messages = response.optJSONObject("messages");
            meta = response.optJSONObject("meta");
            conversationStats = response.optJSONObject("conversation_stats");
            conversationReadCounts = response.optJSONObject("conversation_read_counts");
            conversationPermissions = response.optJSONObject("conversation_permissions");
            conversationExtendedDetails = response.optJSONObject("conversation_extended_details");
            conversationRelations = response.optJSONObject("conversation_relations");
            replies = response.optJSONObject("replies");
            conversationAssociations = response.optJSONObject("conversation_associations");
            views = response.optJSONArray("views");

            recentActivityStats = response.optJSONObject("recent_activity_stats");

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public JSONObject getFeedsMeta() {
        return feedsMeta;
    }

    /**
     * Expects the constructor to have read the result array; otherwise resultItems is null.
     */
    public int getResultCount() {
        return resultItems.length();
    }

    public JSONArray getViews() {
        return views;
    }

    /**
     * Returns null for an index out of range or for an item that is not a JSON object.
     */
    public JSONObject getResultAt(int index) {
        return resultItems.optJSONObject(index);
    }

    public JSONObject getRecentActivityStats() {
        return recentActivityStats;
    }
}
