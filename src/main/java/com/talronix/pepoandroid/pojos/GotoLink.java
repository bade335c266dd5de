/*
 * Turns a deep link into a server lookup. The constructor strips the link scheme, resolve sends
 * the remaining URL to the where-to-go endpoint, and the response listener passes the reply to a
 * GotoCallback. The listener field is read only when the response arrives, so setListener may be
 * called before or after resolve. If no listener is set, the reply is dropped.
 */
package com.talronix.pepoandroid.pojos;

import android.text.TextUtils;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;

import java.net.URLDecoder;

import org.json.JSONObject;

public class GotoLink {

    private String url;
    private String originalUrl;
    private GotoCallback listener;

    public void setListener(GotoCallback listener) {
        this.listener = listener;
    }

    public GotoLink(String url) {
        // url must be non-null. Both scheme prefixes are removed wherever they appear, so a plain
        // web address passes through unchanged and is not decoded.
        this.url = url.replace("stagingpepo://", "").replace("pepo://", "");

        // decode the url when a deep link scheme was stripped from it.
        if (!TextUtils.equals(this.url, url)) {
            try {
                // If decoding fails, the exception is printed and the stripped but still-encoded
                // string is kept.
                this.url = URLDecoder.decode(this.url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        originalUrl = url;
    }

    public void resolve() {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            org.json.JSONObject object = new org.json.JSONObject();
            object.put("url",url);
            object.put("suppress_error",true);
            ApiJsonRequest request = ApiJsonRequest.create(com.android.volley.Request.Method.GET,
                    "api/v1/where-to-go"
                    , object
                    , null
                    , createResponseListener(), null);
            request.setTag("fetchGoto");
            requestQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Response.Listener<JSONObject> createResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject jsonObject) {
                try {

                    // A reply without a boolean success key, or a failed reply without an err
                    // object, throws here. The exception is printed and no callback runs.
                    if (!jsonObject.getBoolean("success")) {
                        JSONObject err = jsonObject.getJSONObject("err");
                        JSONObject data = jsonObject.optJSONObject("data");

                        if (listener != null) {
                            listener.onError(err, data);
                        }
                    } else {
                        // On success the data object is required. On the error path data is
                        // optional and may be passed to onError as null.
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (listener != null) {
                            listener.onSuccess(data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    public static interface GotoCallback {
        void onSuccess(JSONObject data);
        void onError(JSONObject error, JSONObject data);
    }
}
