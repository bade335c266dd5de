/*
 * Models a reaction notification built from one JSON object. parseReaction passes the shared
 * header fields to the Notification2 constructor, then fills in the conversation id, message id,
 * reactions and user ids. The overridden setters and getters keep all four in this class's own
 * fields, so Notification2 methods such as getConversation read these values through the getters.
 * Heading, message, icon and formatted text are never set here, so getFormattedText returns null.
 */
package com.talronix.pepoandroid.pojos.notifications;

import com.talronix.pepoandroid.pojos.chat.Reaction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactionNotification extends Notification2{

    private long conversationId;
    private long messageId;
    private ArrayList<Reaction> reactions = new ArrayList<>();
    private ArrayList<Long> userIds = new ArrayList<>();

    public ReactionNotification() {
    }

    public ReactionNotification(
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
    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    @Override
    public void addReaction(Reaction reaction) {
        reactions.add(reaction);
    }


    @Override
    public void addUserId(long userId){
        userIds.add(userId);
    }

    @Override
    public long getConversationId() {
        return conversationId;
    }

    @Override
    public long getMessageId() {
        return messageId;
    }

    @Override
    public ArrayList<Reaction> getReactions() {
        return reactions;
    }

    @Override
    public ArrayList<Long> getUserIds() {
        return userIds;
    }

    /**
     * Absent keys give the optX defaults: 0 for the ids, NaN for the timestamps read with
     * optDouble, and deleted only when "deleted" is exactly 1.
     */
    public static ReactionNotification parseReaction(JSONObject json) {
        ReactionNotification n = new ReactionNotification(json.optString("id"),
                json.optString("kind"),
                json.optLong("timestamp"),
                json.optDouble("pagination_timestamp"),
                json.optDouble("uts"),
                json.optInt("read"),
                json.optInt("deleted") == 1,
                json);
        n.setConversationId(json.optLong("conversation_id"));
        n.setMessageId(json.optLong("message_id"));
        // Follows the same order as Notification2.parse. A reaction without display_text or count
        // aborts the rest of the reactions and all user ids. A missing user_ids array is caught
        // after every reaction has been added.
        try {
            JSONArray arr = json.optJSONArray("reactions");
            for(int i = 0; arr != null && i < arr.length(); i++){
                JSONObject js = arr.getJSONObject(i);
                // user_reacted counts as true only for the value 1; a missing key gives false.
                Reaction r = new Reaction(js.getString("display_text"), js.getInt("count"), js.optInt("user_reacted") == 1);
                n.addReaction(r);
            }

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
