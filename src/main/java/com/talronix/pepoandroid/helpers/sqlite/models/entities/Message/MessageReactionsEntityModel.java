/*
 * Singleton entity model for per-message reaction lists, stored in message_reactions with a cache
 * twice the size of the message cache. validateEntityForCurrentUser decides whether an incoming
 * response applies to the current user. A response about the current user's own message passes
 * unchanged. For any other response, each message's reaction data is rewritten so that
 * user_reacted reflects the reactions already cached for that message.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Message;

import android.content.ContentValues;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.ReactionList;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReactionsEntityModel extends BaseEntityModelWithDB {

    public static int lruSize = MessageEntityModel.lruSize * 2;
    private static final MessageReactionsEntityModel ourInstance = new MessageReactionsEntityModel();

    public static MessageReactionsEntityModel getInstance() {
        return ourInstance;
    }

    private MessageReactionsEntityModel() {
        super(lruSize);
        setEntityTable(new EntityTable("message_reactions"));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject enityJSON) {
        ReactionList reactionList = new ReactionList(enityJSON);
        return reactionList;
    }

    @Override
    protected ContentValues convertJsonToContentValues(String enityId, JSONObject enityJSON) {
        return super.convertJsonToContentValues(enityId, enityJSON);
    }

    @Override
    public boolean validateEntityForCurrentUser(JSONObject jsonObject) {
        try {
            // The value of result_type names the key that holds the result array.
            String resultType = jsonObject.getString("result_type");
            JSONArray resultArray = jsonObject.getJSONArray(resultType);
            if(resultArray != null){
                // Only the first result is examined; an empty array throws here, and the method
                // then returns false.
                JSONObject messageObject = resultArray.getJSONObject(0);
                JSONObject payload = messageObject.optJSONObject("payload");
                if(payload == null)
                    return false;
                // The JSON user_id is read as an int and widened to long for the comparison.
                long messageUserId = payload.getInt("user_id");
                // A response about the current user's own message is accepted as is, and the
                // rewrite below is skipped.
                if(messageUserId == AppGlobals.currentUser.getUserId()){
                    return true;
                }
            }else{
                return false;
            }
            JSONObject messageReactions = jsonObject.getJSONObject("message_reactions");
            Iterator<String> messageIds = messageReactions.keys();
            JSONObject newMessageReactions = new JSONObject();
            while (messageIds.hasNext()){
                String messageId = messageIds.next();
                HashMap reactionsByKey = new HashMap<>(); // required when we don't have any reaction list for this message
                // Keys must be numeric message ids. Long.valueOf throws NumberFormatException for
                // any other key, and the JSONException handler does not catch it.
                ReactionList messageReactionsData = CachedEntityGetter.getInstance().getMessageReactions(Long.valueOf(messageId));
                if(messageReactionsData != null)
                    reactionsByKey = messageReactionsData.getReactionsByKey();
                JSONObject reaction = messageReactions.getJSONObject(messageId);
                JSONArray data = reaction.getJSONArray("data");
                JSONArray newData = new JSONArray();
                // A message whose data array is empty is left out of the rebuilt object entirely.
                if(data.length() > 0){
                    for(int i=0; i < data.length(); i++){
                        JSONObject dataObject = data.getJSONObject(i);
                        // Example: if the cached map holds the key "like" and data lists "like"
                        // and "wow", then "like" gets user_reacted 1 and "wow" gets 0.
                        if(reactionsByKey.containsKey(dataObject.getString("display_text"))){
                            dataObject.put("user_reacted",1);
                        }else{
                            dataObject.put("user_reacted",0);
                        }
                        newData.put(dataObject);
                    }
                    reaction.put("data",newData);
                    newMessageReactions.put(messageId, reaction);
                }
            }
            // If every message had empty data, message_reactions is left untouched and the method
            // returns false.
            if(newMessageReactions.length() > 0){
                jsonObject.put("message_reactions",newMessageReactions);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return false;
    }
}
