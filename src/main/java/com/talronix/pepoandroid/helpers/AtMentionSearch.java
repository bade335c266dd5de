/*
 * Looks up users who can be @-mentioned in a conversation. fetchMentions sends a GET request with
 * the current query. Its response listener parses the result, caches each returned user and
 * attaches that user's participant and blocked flags. It then hands the list to the
 * AtMentionListener. The query can be changed between calls with setQuery, and each call starts
 * its own request. Failures set errorMessage and do not call the listener.
 */
package com.talronix.pepoandroid.helpers;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtMentionSearch {
    /**
     * Holds the server's err.msg when success is false, or a localized generic message when
     * parsing throws something other than JSONException. It is never cleared by a later success.
     */
    String errorMessage;
    long conversationId;
    String query;
    long messageId;
    AtMentionListener listener;
    public AtMentionSearch(long conversationId, long messageId, String query, AtMentionListener listener) {
        this.conversationId = conversationId;
        this.query = query;
        this.messageId = messageId;
        this.listener = listener;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void fetchMentions(){
        try {
            // getRequestQueue throws IllegalStateException if VolleyManager.init has not run. The
            // catch below swallows it, so no request is sent and the listener is never called.
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject obj = new JSONObject();
            // Ids are sent only when positive, and as strings. With conversationId 0 and messageId
            // 0 the request carries just q.
            if(this.conversationId>0)
            obj.put("conversation_id", ""+this.conversationId);
            if(this.messageId>0)
            obj.put("message_id",""+this.messageId);
            obj.put("q", this.query);
            ApiJsonRequest request = ApiJsonRequest.create(Request.Method.GET, "api/v1/conversation/at-mention/list", obj , null, createResponseListener(), null);
            request.setTag("chat");
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private Response.Listener<JSONObject> createResponseListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                parseResponse(response);



            }

            public void parseResponse(JSONObject response) {
                try {
                    handleResponse(response);
                } catch (Exception ex) {
                    // Catches what handleResponse lets through, such as a NullPointerException if
                    // no association status comes back for a user; the listener is then not
                    // called.
                    errorMessage = AppGlobals.application.getResources().getString(R.string.something_went_wrong);
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * The array to read is named by data.result_type, so result_type "users" would be read from
     * data.users. Any JSONException is printed and ends parsing, so a partial list is never
     * delivered.
     */
    private void handleResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            if(!success){
                JSONObject error = response.getJSONObject("err");
                errorMessage = error.getString("msg");
            }else {
                JSONObject data = response.getJSONObject("data");
                JSONObject meta = data.getJSONObject("meta");
                String resultType =  data.getString("result_type");
                JSONArray items = data.getJSONArray(resultType);
                JSONObject associations = data.getJSONObject("user_conversation_associations");
                int count = items.length();
                // The query given to the listener is the one echoed in meta.q, not this.query, so
                // a caller that has since called setQuery can tell which search the list answers.
                String query = meta.getString("q");
                ArrayList<ChatUserData> chatUserDatas = new ArrayList<>();
                for(int i =0;i<count;i++){
                JSONObject object = items.getJSONObject(i);
                    UserEntityModel.getInstance().insertOrUpdateEntityJson(object);
                    int id = object.getInt("id");
                    ConversationStatus status = CachedEntityGetter.getInstance().getUserAssociationData(id);
                    ChatUserData chatUserData = new ChatUserData(object,status.isParticipantFlag(),status.isBlockedFlag());
                    chatUserDatas.add(chatUserData);
                }
                if(listener!=null)listener.onMentionsLoaded(query,chatUserDatas);

            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    public  interface AtMentionListener {
        public void onMentionsLoaded(String query, ArrayList<ChatUserData> chatUserDataList);
    }
}
