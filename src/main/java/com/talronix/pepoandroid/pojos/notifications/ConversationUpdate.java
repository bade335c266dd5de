/*
 * Models a conversation update notification built from one JSON object. parseConversationUpdate
 * passes the shared header fields to the Notification2 constructor, then fills in the conversation
 * id and the user id list. The overridden accessors keep these values in this class's own fields
 * rather than the parent's. Notification2.getConversation calls getConversationId, so its cache
 * lookup sees this class's value.
 */
package com.talronix.pepoandroid.pojos.notifications;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationUpdate extends Notification2{

    private long conversationId;
    private ArrayList<Long> userIds = new ArrayList<>();
    private String title;

    public ConversationUpdate() {
    }

    public ConversationUpdate(
            String id,
            String kind,
            long timestamp,
            double paginationTimestamp,
            double updateTimestamp,
            int readState,
            boolean deleted,
            JSONObject json) {
        super(id,
                kind,
                timestamp,
                paginationTimestamp,
                updateTimestamp,
                readState,
                deleted,
                json);
    }

    @Override
    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public void addUserId(long userId){
        userIds.add(userId);
    }

    @Override
    public long getConversationId() {
        return conversationId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ArrayList<Long> getUserIds() {
        return userIds;
    }

    /**
     * Absent keys fall back to the optX defaults: a missing conversation_id gives 0, and deleted
     * is true only when "deleted" is exactly 1. Heading and formatted text are never set here, so
     * getFormattedText returns null for these instances.
     */
    public static Notification2 parseConversationUpdate(JSONObject json){
        ConversationUpdate n = new ConversationUpdate(json.optString("id"),
                json.optString("kind"),
                json.optLong("timestamp"),
                json.optDouble("pagination_timestamp"),
                json.optDouble("uts"),
                json.optInt("read"),
                json.optInt("deleted") == 1,
                json);
        n.setConversationId(json.optLong("conversation_id"));
        // A missing or non-array user_ids throws and is caught here. The notification is still
        // returned, with an empty user id list.
        try {
            JSONArray userIds = json.getJSONArray("user_ids");
            for(int i = 0; i < userIds.length(); i++){
                n.addUserId(userIds.optLong(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return n;
    }
}
