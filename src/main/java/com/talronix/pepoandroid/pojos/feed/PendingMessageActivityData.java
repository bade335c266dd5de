/*
 * Describes a feed activity for a message that is still being sent. When the shared cache has the
 * pending message for this activity's message id, that message's time and conversation id take
 * precedence over the parsed JSON. getHeading picks a heading template from the message's delivery
 * state, and getFormattedEntities supplies entries keyed to the template placeholders: a bold
 * conversation title link, an icon, and colored status texts drawn from string resources.
 */
package com.talronix.pepoandroid.pojos.feed;

import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.production.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingMessageActivityData extends ActivityData {

    private static boolean debug = false;
    private static String LOG_TAG = "PenMsgActData";

    /**
     * Placeholder keys shared by the heading templates and the entries built in
     * getFormattedEntities; a template's {{2}} refers to the entry stored under "2".
     */
    private static String conversationKey       = "2";
    private static String globeKey              = "4";
    private static String iconKey               = "5";
    private static String attemptPendingKey     = "6";
    private static String notDeliveredKey     = "7";

    /**
     * Templates are returned unfilled; each {{key}} matches an entry of getFormattedEntities by
     * key.
     */
    private static String postingHeading        = "\ud83d\udd50 Posting in {{" + conversationKey + "}}";
    private static String attemptHeading        = "{{" + iconKey + "}} {{" + attemptPendingKey + "}}";
    private static String pendingNotDeliveredHeading = "{{" + iconKey + "}} {{" + notDeliveredKey + "}}";
    private static String postHeading           = "Post \u2022 {{" + conversationKey + "}}";

    /**
     * Built lazily by getFormattedEntities and then reused for the lifetime of this instance.
     */
    private JSONObject payloadJson = null;

    public PendingMessageActivityData(JSONObject json){
        if(debug){
            Log.d(LOG_TAG, "PendingMessageActivityData constructor :: entityJSON  = \n\t " + json.toString());
        }
        parseJson(json);

        if(debug){
            Log.d(LOG_TAG, "PendingMessageActivityData constructor :: " +
                    "\n\t conversation_id = " + getConversationId() );
        }
    }

    @Override
    public void parseJson(JSONObject json) {
        // Adds nothing to the base parsing; the pending state is read from the cache on demand.
        super.parseJson(json);

    }

    @Override
    public double getUts(){
        double result = 0;
        PendingMessage pendingMessage = getPendingMessageObject();
        if(pendingMessage == null ){
            result = super.getUts();
        } else {
            result = pendingMessage.getUts();
        }
        return result;
    }

    @Override
    public long getConversationId() {
        long result = 0;
        PendingMessage pendingMessage = getPendingMessageObject();
        if(pendingMessage == null ){
            result = super.getConversationId();
        } else {
            result = pendingMessage.getConversationId();
        }
        return result;
    }


    public PendingMessage getPendingMessageObject(){
        // Looked up on each call, so every getter sees the cache's current entry for this message
        // id.
        return CachedEntityGetter.getInstance().getPendingMessageObject(getMessageId());
    }


    @Override
    public String getHeading(){
        String result;
        PendingMessage  pendingMessage = getPendingMessageObject();
        long conversationId = getConversationId();
        long messageId = getMessageId();

        if(debug) {
            Log.d(LOG_TAG, "getPayloadHeading :: " +
                    "\n\t entityId = " + getActionId() +
                    "\n\t conversationId = " + conversationId +
                    "\n\t messageId = " + messageId);
        }


        // Worked cases: no cached message or a cancelled one gives the not-delivered template, and
        // a successful post gives the post template. Otherwise 3 or more retrials also give
        // not-delivered; with 2 retrials the result is the posting template when online and the
        // attempt template, {{5}} {{6}}, when offline.
        if(pendingMessage == null){
            result = pendingNotDeliveredHeading;
        } else if(PendingMessageEntityModel.POST_SUCCESSFUL_STATUS == pendingMessage.getStatus()){
            result = postHeading;
        } else if(PendingMessageEntityModel.CANCELLED_STATUS == pendingMessage.getStatus()){
            result = pendingNotDeliveredHeading;
        } else {
            if(pendingMessage.getRetrialCount() >= 3 ){
                result = pendingNotDeliveredHeading;
            } else if(AppGlobals.isOnline) {
                result = postingHeading;
            } else {
                result = attemptHeading;
            }

        }

        return result;
    }

    @Override
    public JSONObject getFormattedEntities() {
        // Built on the first call only, so the ids in the title entry are the ones seen then;
        // later calls return the same object.
        if(payloadJson == null){
            payloadJson = new JSONObject();
            addChatFormattedEntity(payloadJson);
            addGlobeEntry(payloadJson);
            addIconEntry(payloadJson);
            addNotDeliveredEntry(payloadJson);
            addAttemptPendingEntry(payloadJson);
        }
        return payloadJson;
    }

    /**
     * The title entry links to the conversation, with both ids in go_to, and asks for the
     * conversation's title property in bold instead of giving fixed display text.
     */
    private void addChatFormattedEntity(JSONObject payloadJson) {
        long conversationId = getConversationId();
        long messageId = getMessageId();


        if(debug){
            Log.d(LOG_TAG, "addChatFormattedEntityIn :: " +
                    "\n\t entityId = " + getActionId() +
                    "\n\t conversationId = " + conversationId +
                    "\n\t messageId = " + messageId);
        }


        getPendingMessageObject();
        JSONObject jsonObject = new JSONObject();
        JSONObject style = new JSONObject();
        JSONObject goTo = new JSONObject();

        try {
            style.put("is_bold", 1);
            goTo.put("g", "c");
            goTo.put("c", conversationId);
            goTo.put("pm", messageId);

            jsonObject.put("e_type", "conversation");
            jsonObject.put("e_id", conversationId);
            jsonObject.put("property", "title");
            jsonObject.put("display_text", "");
            jsonObject.put("style", style);
            jsonObject.put("go_to", goTo);
            payloadJson.put(conversationKey, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void addGlobeEntry(JSONObject payloadJson) {

        // Parsed from fixed text, so the entry carries no entity and an empty go_to.
        String globeEntryJSON = "{\"e_type\":\"\",\"e_id\":0,\"property\":\"\",\"display_text\":\"\ud83c\udf0d\"," +
                "\"style\":{\"is_bold\":0},\"go_to\":{}}";
        JSONObject globeEntry = null;
        try {
            globeEntry = new JSONObject(globeEntryJSON);
            payloadJson.put(globeKey, globeEntry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addIconEntry(JSONObject payloadJson) {
        // Built field by field, so it has no style or go_to keys, unlike the other entries.
        JSONObject jsonObject  = new JSONObject();
        try {
            jsonObject.put("e_type", "icon");
            jsonObject.put("e_id", "-1");
            jsonObject.put("display_text", "\u2757");
            payloadJson.put(iconKey, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addAttemptPendingEntry(JSONObject payloadJson) {
        // The resource text is spliced into JSON source; if the result does not parse, the
        // exception is printed and key "6" is left out of the payload.
        String attemptText = ResourceHelper.getStringValue(R.string.message_not_delivered_attempt_pending);
        String format = "{\"e_type\":\"\",\"e_id\":0,\"property\":\"\",\"display_text\":\"" + attemptText +"\"," +
                "\"style\":{\"is_bold\":0,\"color\":\"#e7003b\"},\"go_to\":{}}";
        JSONObject attemptPendingObj = null;
        try {
            attemptPendingObj = new JSONObject(format);
            payloadJson.put(attemptPendingKey, attemptPendingObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addNotDeliveredEntry(JSONObject payloadJson) {
        // Built the same way as the attempt entry, but with the not-delivered resource text under
        // key "7"; a parse failure leaves that key out.
        String attemptText = ResourceHelper.getStringValue(R.string.message_not_delivered);
        String format = "{\"e_type\":\"\",\"e_id\":0,\"property\":\"\",\"display_text\":\"" + attemptText +"\"," +
                "\"style\":{\"is_bold\":0,\"color\":\"#e7003b\"},\"go_to\":{}}";
        JSONObject attemptPendingObj = null;
        try {
            attemptPendingObj = new JSONObject(format);
            payloadJson.put(notDeliveredKey, attemptPendingObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
