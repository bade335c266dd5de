/*
 * Pulls the sections of a conversation response into fields, wraps the whole response under a
 * "data" key for getData, and, when the response lists views_to_remove_from, deletes the returned
 * item from each of those feed views through VisualFeed. All parsing happens once, in the
 * constructor; hasView then answers from the parsed views array. Failures while parsing are
 * printed and swallowed, so fields set before the failure keep their values and later ones stay at
 * their defaults.
 */
package com.talronix.pepoandroid.pojos.conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.VisualFeed;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationResponse {

    private JSONObject data;
    private JSONObject relations;
    private JSONObject readCounts;
    private JSONObject permissions = null;
    private JSONObject associations = null;
    private JSONObject extendedDetails;
    private JSONObject inboxStats;
    private JSONObject stats = null;
    private JSONObject hostsInfo;
    private JSONArray views;



    /**
     * Returns the wrapper object whose single "data" key holds the response passed to the
     * constructor.
     */
    public JSONObject getData(){
        return data;
    }

    public ConversationResponse(JSONObject conversationJson){
        parseConversation(conversationJson);
    }

    private void parseConversation(JSONObject conversationJson){
        try {
            // Each section is read with optJSONObject, so a missing or non-object section leaves
            // its field null.
            JSONObject conversation = conversationJson.optJSONObject("conversations");
            permissions = conversationJson.optJSONObject("conversation_permissions");
            associations = conversationJson.optJSONObject("conversation_associations");
            stats = conversationJson.optJSONObject("conversation_stats");
            extendedDetails = conversationJson.optJSONObject("conversation_extended_details");
            readCounts = conversationJson.optJSONObject("conversation_read_counts");
            relations = conversationJson.optJSONObject("conversation_relations");

            inboxStats = conversationJson.optJSONObject("inbox_stats");
            hostsInfo = conversationJson.optJSONObject("conversation_hosts_info");

            views = conversationJson.optJSONArray("views");

            if(conversation != null) {
                conversationJson.put("conversation_read_counts", readCounts);
                conversationJson.put("conversation_relations", relations);
            }

            data = new JSONObject();
            data.put("data", conversationJson);

            {
                // removes the result from the feed views listed in the response
                JSONArray viewsToRemove = conversationJson.optJSONArray("views_to_remove_from");
                if(viewsToRemove != null && viewsToRemove.length() > 0){
                    // result_type names another key of this same response whose array holds the
                    // result; its first element gives the feed id and entity id. A missing key or
                    // an empty array throws, is caught below, and nothing is removed.
                    JSONObject resultJSON = conversationJson.getJSONArray(conversationJson.getString("result_type")).getJSONObject(0);
                    String feedId = resultJSON.getString("id");
                    long entityId = resultJSON.getLong("entity_id");
                    for(int i = 0; viewsToRemove != null &&  i < viewsToRemove.length(); i++){
                        String view = viewsToRemove.getString(i);
                        VisualFeed.deleteFeedFromView(feedId, entityId, view);
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches view names ignoring case; returns false when the response had no views array or it
     * was empty.
     */
    public boolean hasView(String viewName) {
        boolean result = false;
        if(views != null && views.length() > 0){
            for(int i = 0; i < views.length(); i++){
                String aView = views.optString(i);
                if(aView.equalsIgnoreCase(viewName)){
                    return true;
                }
            }
        }

        return result;
    }
}
