/*
 * Splits one user's conversations into two lists: those listed under the user's key in the created
 * map and those under the same key in the participant map. Each listed id is resolved against a
 * shared map of conversation data. All the work happens in the constructor, and the getters return
 * the live lists, which stay empty when the user's key or its id array is absent.
 */
package com.talronix.pepoandroid.pojos;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationGroups extends BaseData{
    private int userId;
    private ArrayList<BasicConversationData> conversations = new ArrayList<>();
    private ArrayList<BasicConversationData> otherConversations = new ArrayList<>();

    /**
     * Constructor
     * @param creatorId id of the user whose conversations are grouped
     * @param creatorConversations conversation ids of created conversations, keyed by user id
     * @param participantConversations conversation ids of joined conversations, keyed by user id
     * @param conversations conversation data keyed by conversation id
     */
    public ConversationGroups(int creatorId, JSONObject creatorConversations, JSONObject participantConversations, JSONObject conversations) {
        try {
            userId = creatorId;

            // Both lookup maps are keyed by the user id as a string, so an id of 42 reads the
            // entry "42"; a missing entry yields null and that whole group is skipped.
            JSONObject creatorConversationsDataJson = creatorConversations.optJSONObject(String.valueOf(userId));
            JSONObject paticipcantTambolaConversationsDataJson = participantConversations.optJSONObject(String.valueOf(userId));
            if (creatorConversationsDataJson != null) {
                JSONArray conversationIds = creatorConversationsDataJson.optJSONArray("conversation_ids");
                for(int i=0;conversationIds != null && i<conversationIds.length();i++){
                    // An id with no entry in the conversation map is dropped quietly instead of
                    // failing the whole parse.
                    JSONObject conversationJson = conversations.optJSONObject(conversationIds.getString(i));
                    if (conversationJson != null) {
                        this.conversations.add(new BasicConversationData(conversationJson));
                    }
                }
            }
            if (paticipcantTambolaConversationsDataJson != null) {
                JSONArray conversationIds = paticipcantTambolaConversationsDataJson.optJSONArray("conversation_ids");
                for(int i=0;conversationIds != null && i<conversationIds.length();i++){
                    JSONObject conversationJson = conversations.optJSONObject(conversationIds.getString(i));
                    if (conversationJson != null) {
                        otherConversations.add(new BasicConversationData(conversationJson));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from getString stops parsing here, and any conversations added
            // before it stay in the lists.
            e.printStackTrace();
        }
    }

    public ArrayList<BasicConversationData> getConversations() {
        return conversations;
    }

    public ArrayList<BasicConversationData> getOtherConversations() {
        return otherConversations;
    }

    public int getUserId() {
        return userId;
    }
}
