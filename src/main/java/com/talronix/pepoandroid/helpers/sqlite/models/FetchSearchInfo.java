/*
 * Sends a search request: fetchData posts the query, a timestamp, the chosen entity kinds and any
 * next-page payload as a GET to api/v1/search. The reply is handled by the shared FetchInfo
 * listeners. An empty query returns an empty result without a request. With no entity kinds
 * nothing is sent and no callback runs.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.fragments.NewSearchFragment;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.tracking.TrackingRefManager;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public  class FetchSearchInfo extends FetchInfo {

    /**
     * The timestamp is fixed when the object is built, so every page requested through this
     * instance carries the same value.
     */
    String timeStamp = String.valueOf(System.currentTimeMillis());
    String queryString = "";


    public void setQueryString(String queryString) {
        Log.d(this.getClass().getName(),"Setting queryString::"+queryString);
        this.queryString = queryString;
    }

    public FetchSearchInfo( ){
    }

    @Override
    public void fetchData() {
        final boolean empty = supportedEntities.isEmpty();

        try {
            if(!empty){
                final JSONObject object = new JSONObject();

                // The check runs before trimming. A query of "  " passes here and is then sent as
                // an empty string.
                if(TextUtils.isEmpty(queryString)){
                    Log.d((this.getClass().getName()), "Returning as empty queryString");
                    sendEmptyResult();
                    return;
                }
                final JSONArray supportedEntitiesArray = new JSONArray();
                object.put("q", queryString.trim());
                object.put("timestamp",timeStamp);
                int size = supportedEntities.size();
                for(int i =0;i<size;i++){
                    supportedEntitiesArray.put(supportedEntities.get(i));
                    // Each pass puts the same array under the same key, so the request ends up
                    // with the full array.
                    object.put("supported_entities", supportedEntitiesArray);
                }
                super.appendNextPagePayload(object);

                RequestQueue requestQueue = VolleyManager.getRequestQueue();

                ScreenNames.getScreenName(NewSearchFragment.allTabPageId);
                if(size == 1){
                    switch (supportedEntities.get(0)){
                        case USER:
                            ScreenNames.getScreenName(NewSearchFragment.peopleTabPageId);
                            break;
                        case TAG:
                            ScreenNames.getScreenName(NewSearchFragment.tagTabPageId);
                            break;
                        case CONVERSATION:
                            ScreenNames.getScreenName(NewSearchFragment.chatTabPageId);
                            break;
                    }
                }

                // Tracking refs are reset before every search request, including the ones for
                // later pages.
                TrackingRefManager.getInstance().resetRefs();

                requestQueue.add(ApiJsonRequest.create(com.android.volley.Request.Method.GET, "api/v1/search",
                        object, null, super.onResponse(), super.errorListener));
            }

        } catch (Exception e) {
            // A failure while building or queueing the request is only printed, and the listener
            // gets no callback.
            e.printStackTrace();
        }
    }

}
