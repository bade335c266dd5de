/*
 * Runs paged entity lookups against the server and turns each reply into a list of locally cached
 * objects. A subclass builds the request in fetchData from the entity kinds added through the add
 * methods and from the stored next-page payload, then sends it with the listener from onResponse
 * and with errorListener. A successful reply stores the next-page payload and the has-more flag
 * for the following call and fills the shared result list, which goes to the FetchInfoListener. A
 * false success flag goes to onSucessError, and a network failure goes to onError.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.SearchMessageData;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  abstract class FetchInfo {

    public static final String TAG = "tag";
    public static final String CONVERSATION = "conversation";
    public static final String USER = "user";

    /**
     * Entity kinds are kept in the order they were added and duplicates are not filtered out.
     * Subclasses send nothing while this list is empty.
     */
    ArrayList<String> supportedEntities = new ArrayList<>();
    private static boolean LogMe = true;
    private static String logTag = "FetchInfo";
    /**
     * A single list is cleared and refilled on every reply and passed to getResult as this same
     * instance, so a listener that keeps it will see it change on the next reply.
     */
    private ArrayList<Object> resultArray = new ArrayList<>();
    /**
     * Stays null until a reply's meta carries next_page_payload. Its keys are merged into the next
     * request so that request gets the following page.
     */
    private JSONObject nextPagePayload;
    /**
     * True only when meta.has_more is exactly 1. A missing value or any other number gives false.
     */
    private boolean hasMore;
    public void setNextPagePayload(JSONObject nextPagePayload) {
        this.nextPagePayload = nextPagePayload;
    }
    public boolean isHasMore() {
        return hasMore;
    }
    private FetchInfoListener mListener;

    public void setmListener(FetchInfoListener mListener) {
        this.mListener = mListener;
    }

    public interface FetchInfoListener{
        void getResult(ArrayList<Object> dataResult, JSONObject meta);
        void onSucessError(JSONObject err);
        void onError(VolleyError err);
    }

    public void addConversationEntity(){
        supportedEntities.add(CONVERSATION);
    }
    public void addUserEntity(){
        supportedEntities.add(USER);
    }
    public void addTagEntity(){
        supportedEntities.add(TAG);
    }

    public void addSearchMessageEntity(){
        // This string has to match the literal case in processResponseData.
        supportedEntities.add("search_message");
    }

    public abstract void fetchData();

    /**
     * Copies every key of the stored payload into the request, and JSONObject.put replaces any key
     * that is already there. For example, a payload of {"page":2} added to {"q":"cat"} gives
     * {"q":"cat","page":2}.
     */
    protected  void appendNextPagePayload( JSONObject object) throws JSONException {
        if(nextPagePayload!=null){
            Iterator<String> keys = nextPagePayload.keys();
            while(keys.hasNext() ) {
                String key = keys.next();
                Object value = nextPagePayload.get(key);
                object.put(String.valueOf(key), value);
            }
        }
    }

    public void clearSupportedEntities(){
        supportedEntities.clear();
        // Dropping the entity kinds also resets paging, so the next fetch starts again from the
        // first page.
        clearDataToMakeInitialRequest();
    }

    public void clearDataToMakeInitialRequest(){
        nextPagePayload = null;
        resultArray.clear();
    }

    /**
     * Each call returns a new listener. Any exception, including a missing success, err or data
     * key, is printed and swallowed, and then no listener callback runs.
     */
    protected  Response.Listener<JSONObject> onResponse() {
        return new Response.Listener<JSONObject>() {
            public String mError;

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(this.getClass().getName(), "Fetch TagsInfo response: " + response);
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        JSONObject err = response.getJSONObject("err");
                        if (mListener != null) {
                            mListener.onSucessError(err);
                        }
                        return;
                    } else {
                        JSONObject data = response.getJSONObject("data");
                        processResponseData(data);
                    }
                }catch (Exception e)  {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * result_type names the array to read, so a result_type of "x" makes the list come from
     * data.x.
     */
    private  void processResponseData(JSONObject data) throws JSONException {

            Log.d(this.getClass().getName(),"processResponseData called");
            resultArray.clear();
            final String resultType = data.getString("result_type");
            JSONArray results = data.getJSONArray(resultType);
            // A missing search_messages or search_links becomes an empty object, so the lookups
            // below return null instead of throwing.
            final JSONObject serachMessages = data.optJSONObject("search_messages") != null ? data.optJSONObject("search_messages") : new JSONObject();
            final JSONObject serachLinks = data.optJSONObject("search_links") != null ? data.optJSONObject("search_links") : new JSONObject();
            JSONObject meta = data.optJSONObject("meta");
            // This is replaced on every reply. A reply without next_page_payload sets it back to
            // null, and the next fetch then carries no paging keys.
            nextPagePayload = meta.optJSONObject("next_page_payload");
            hasMore = (meta.optInt("has_more", 0) == 1);
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String entityType = result.getString("e_type");
                String entityId = result.getString("e_id");
                ConversationData conversationData;
                SearchMessageData searchMessageData;
                int tag_id;
                Tag tag;
                switch (entityType) {
                    case CONVERSATION:
                        // The id is parsed as an int, and the cached conversation is added without
                        // a null check.
                        conversationData = CachedEntityGetter.getInstance().getConversationData(Integer.parseInt(entityId));
                        resultArray.add(conversationData);
                        break;
                    case USER:
                        // Users are added as their raw id string, so the result list mixes strings
                        // with entity objects.
                        resultArray.add(entityId);
                        break;
                    case TAG:
                        tag_id = Integer.valueOf(entityId);
                        // Tag ids of 0 or below are skipped without a log, while positive ids
                        // missing from the cache are logged and skipped.
                        if (tag_id > 0) {
                            tag = CachedEntityGetter.getInstance().getTag(tag_id);
                            if (tag == null) {
                                Log.w(this.getClass().getName(), "Tag with id " + tag_id + " not found!");
                            } else {
                                resultArray.add(tag);
                            }
                        }
                        break;

                    case "search_message":
                        Log.d(logTag,"result = "+result);
                        // A message is kept only when it is in the cache and search_messages has
                        // an entry under the same e_id. The item is built from that entry together
                        // with the whole search_links object.
                        MessageData message = CachedEntityGetter.getInstance().getMessageData(entityId);
                        if(message == null ){
                            break;
                        }
                        final JSONObject seachMessage = serachMessages.optJSONObject(entityId);
                        if( seachMessage == null){
                            break;
                        }
                        searchMessageData = new SearchMessageData(seachMessage,serachLinks);
                        resultArray.add(searchMessageData);
                        break;
                    default:
                        // Unknown kinds are dropped, so the list can be shorter than the results
                        // array.
                        Log.d(logTag,"unknown entityType "+entityType);
                }

            }
            if (mListener != null) {
                mListener.getResult(resultArray, meta);
            }
    }

    /**
     * Passes a fresh empty list and a null meta, so a listener must accept a null meta.
     */
    public void sendEmptyResult() {
        if (mListener != null) {
            mListener.getResult(new ArrayList<>(), null);
        }
    }

    /**
     * All requests from this instance share one error listener, which forwards to whatever
     * listener is set when the failure arrives.
     */
    protected final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if(mListener!=null){
                mListener.onError(error);
            }
        }
    };
}
