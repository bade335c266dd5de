/*
 * Sends a single GET request to the given API path through the shared request queue, with an empty
 * JSON body and the tag "postback". The response listener does nothing, and no error listener is
 * passed, so the caller learns nothing of the outcome.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.util.Log;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;

import org.json.JSONObject;

public class PostbackUrl {
    String apiUrl;
    public PostbackUrl(String apiUrl){
        this.apiUrl = apiUrl;
    }
    public void makeApiCall(){
        try {
            Log.d(this.getClass().getName(), "Calling postbackUrl::"+this.apiUrl);
            RequestQueue request  = VolleyManager.getRequestQueue();
            JSONObject jsonBody = new JSONObject();
            ApiJsonRequest executeRequest = ApiJsonRequest.create(com.android.volley.Request.Method.GET,this.apiUrl, jsonBody,
                    null, responseListener(), null);
            executeRequest.setTag("postback");
            request.add(executeRequest);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private Response.Listener<JSONObject> responseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        };
    }
}
