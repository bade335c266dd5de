/*
 * Models a reply notification built from one JSON object. parseReply passes the shared header
 * fields to the Notification2 constructor, then sets the conversation id, reply id, parent message
 * id and user ids. Conversation id, reply id and user ids live in overriding fields, so parent
 * methods that read them through getters, such as getConversation, see these values. getMessageId
 * is not overridden and returns the parent's unset 0.
 */
package com.talronix.pepoandroid.pojos.notifications;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyNotification extends Notification2{

    private long conversationId;
    private long replyId;
    /**
     * Set from parent_message_id; 0 when that key is absent.
     */
    private long parentMessageId;
    private ArrayList<Long> userIds = new ArrayList<>();

    public ReplyNotification() {
    }

    public ReplyNotification(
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
    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    public void setParentMessageId(long parentMessageId) {
        this.parentMessageId = parentMessageId;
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
    public long getReplyId() {
        return replyId;
    }

    @Override
    public ArrayList<Long> getUserIds() {
        return userIds;
    }

    /**
     * Absent ids default to 0 through optLong. Heading and formatted text are never set here, so
     * getFormattedText returns null for these instances.
     */
    public static Notification2 parseReply(JSONObject json) {
        ReplyNotification n = new ReplyNotification(json.optString("id"),
                json.optString("kind"),
                json.optLong("timestamp"),
                json.optDouble("pagination_timestamp"),
                json.optDouble("uts"),
                json.optInt("read"),
                json.optInt("deleted") == 1,
                json);
        n.setConversationId(json.optLong("conversation_id"));
        n.setReplyId(json.optLong("reply_id"));
        n.setParentMessageId(json.optLong("parent_message_id"));
        // A missing or non-array user_ids is caught and printed, and the notification is returned
        // with an empty id list.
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
