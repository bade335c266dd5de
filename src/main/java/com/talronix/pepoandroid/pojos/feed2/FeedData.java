/*
 * Parses one feed entry from its JSON, using lookup objects of messages and replies keyed by id as
 * a string. The constructor reads the required fields first, then branches on kind to fill the
 * action, reply, reaction or message fields, and finally turns the message referenced by messageId
 * into a MessageItem. Conversation entries are linked to cached ConversationData, and reaction
 * entries can broadcast an intent for a spotlight. Any exception stops parsing where it occurs and
 * is only printed, so later fields keep their defaults.
 */
package com.talronix.pepoandroid.pojos.feed2;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.chat.MessageItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedData {
    /**
     * Not read from JSON; only set through setToken.
     */
    private  String token;
    /**
     * Set true once the required fields and payload are read; failures after that point do not
     * reset it.
     */
    boolean parsed;
    String id;
    int entityId;
    String entityType,kind;
    double uts,paginationTimestamp;
    private double score;
    long timestamp;
    int userId;
    private int messagesCount;
    private ConversationData conversationData;

    MessageItem parentMessage;

    String reaction;
    int reactionCount;
    long messageId;

    String action;


    long replyId;
    MessageItem replyMessage;

    public double getScore() {
        return score;
    }

    public int getUserId() {
        return userId;
    }

    public int getReactionCount() {
        return reactionCount;
    }

    public String getKind() {
        return kind;
    }

    public String getReaction() {
        return reaction;
    }

    public MessageItem getParentMessage() {
        return parentMessage;
    }

    public ConversationData getConversationData() {
        return conversationData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getReplyId() {
        return replyId;
    }

    public double getPaginationTimestamp() {
        return paginationTimestamp;
    }

    public double getUts() {
        return uts;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public MessageItem getReplyMessage() {
        return replyMessage;
    }

    /**
     * Requires conversationData, which is only set for conversation entries found in the cache.
     */
    public ConversationPermission getConversationSettings() {
        return conversationData.getPermission();
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    /**
     * score is the key name of the score field, not the value: passing "score" reads feedJson's
     * "score" entry as a double.
     */
    public FeedData(JSONObject feedJson, JSONObject messageJson, JSONObject repliesJson, boolean notifySpotlight,String score, JSONObject stats){
        parsed = false;
        try {
            this.id = feedJson.getString("id");
            entityId = feedJson.getInt("entity_id");
            entityType = feedJson.getString("entity_type");

            kind =  feedJson.getString("kind");
            uts = feedJson.getDouble("uts");
            paginationTimestamp = feedJson.getDouble("pagination_timestamp");
            this.score = feedJson.getDouble(score);
            // timestamp becomes 0 when absent, while the keys above are required and throw into
            // the catch.
            timestamp = feedJson.optLong("timestamp");
            JSONObject payload = feedJson.getJSONObject("payload");
            userId = payload.optInt("user_id");

            parsed = true;

            // messages_count comes from the separate stats object and stays 0 when none is passed.
            if(stats != null) {
                messagesCount = stats.optInt("messages_count");
            }

            // The cache lookup may return null, which later turns off the spotlight broadcast.
            if(entityType.equalsIgnoreCase("conversation")){
                Log.d("JsonFeedData", "Constructor : fetching CachedEntityGetter for Id = "+entityId);
                conversationData = CachedEntityGetter.getInstance().getNullableConversationData(entityId);
            }
            switch (kind){
                case "conversation":
                    action = payload.optString("action");
                    break;
                case "reply":
                    replyId = payload.optLong("reply_id");
                    messageId = payload.optLong("parent_message_id");
                    // A reply missing from repliesJson leaves replyMessage null instead of failing
                    // the entry.
                    if(repliesJson.has(String.valueOf(replyId))){
                        JSONObject obj = repliesJson.getJSONObject(String.valueOf(replyId));
                        replyMessage = new MessageItem(obj);
                    }
                    break;
                case "reaction":
                    // reaction and reaction_count are required, so a payload without them stops
                    // parsing here with parsed already true.
                    reaction = payload.getString("reaction");
                    reactionCount = payload.getInt("reaction_count");
                    messageId = payload.optLong("message_id");
                    // The broadcast carries message id, reaction and user id under a name built
                    // from the message id, e.g. message 42 gives chatIdReactionSpotlight_42.
                    if(notifySpotlight){
                        if(conversationData != null && conversationData.isSpotlightPresent()){
                            JSONObject reactionData = new JSONObject();
                            reactionData.put("message_id",messageId);
                            reactionData.put("reaction",reaction);
                            reactionData.put("user_id",userId);
                            JSONArray intentArray = new JSONArray();
                            JSONObject intentData = new JSONObject();
                            intentData.put("data",reactionData);
                            intentData.put("intent-name","chatIdReactionSpotlight_"+messageId);
                            intentArray.put(intentData);
                            CommonUtils.broadcastIntents(intentArray);
                        }
                    }
                    break;
                case "message":
                    messageId = payload.optLong("message_id");
                    break;
            }
            // Only reply, reaction and message kinds set messageId; an id missing from messageJson
            // throws, is caught, and leaves parentMessage null.
            if(messageId > 0){
                JSONObject parentMessageData = messageJson.getJSONObject(String.valueOf(messageId));
                parentMessage = new MessageItem(parentMessageData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
