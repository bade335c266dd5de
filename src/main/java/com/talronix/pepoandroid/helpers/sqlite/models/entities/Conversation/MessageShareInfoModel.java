/*
 * Fetches ShareInfo for a message, answering from the inherited lookup when it already has an
 * entry and otherwise sending a GET request through the shared Volley queue. Unlike the
 * table-backed models, it extends BaseEntityModel and its constructor sets no table. Results reach
 * the caller only through ResponseCallback: at once on a hit, later from the request listeners on
 * a miss.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import android.util.Log;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModel;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.ShareInfo;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONObject;

public class MessageShareInfoModel extends BaseEntityModel {
    private static final String TAG = "MessageShareInfoModel";

    private final static MessageShareInfoModel ourInstance = new MessageShareInfoModel();
    /**
     * Holds the most recent callback. A network response goes to the callback passed with its
     * own selectById call.
     */
    private ResponseCallback mCallback;

    public static MessageShareInfoModel getInstance() {
        return ourInstance;
    }

    private MessageShareInfoModel() {

    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new ShareInfo(json);
    }


    /**
     * On a hit the saved callback is called at once with the entry cast to ShareInfo. With a null
     * callback a hit does nothing, while a miss still sends the request and its result is dropped.
     */
    public void selectById(final int entityId, final ResponseCallback callback) {
        mCallback = callback;
        BaseData responseData = super.selectById(entityId);
        if (responseData != null) {
            if (mCallback != null) {
                mCallback.onSuccess((ShareInfo) responseData);
            }
        } else {
            Log.d(TAG, "message id :" + entityId);
            RequestQueue queue = VolleyManager.getRequestQueue();
            // Locale.US keeps the id in ASCII digits whatever the device locale, so id 42 gives
            // the path "api/v1/message/42/fetch-share-info".
            ApiJsonRequest jsObjRequest = ApiJsonRequest.create(com.android.volley.Request.Method.GET, String.format(Locale.US, "api/v1/message/%d/fetch-share-info", entityId),
                    new JSONObject(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response body is not read here; the one-argument lookup runs
                            // again, so onSuccess fires only if that lookup now finds the entry,
                            // otherwise onFailure.
                            ShareInfo clickableLink = (ShareInfo) selectById(entityId);
                            if (callback != null) {
                                if (clickableLink != null) {
                                    callback.onSuccess(clickableLink);
                                } else {
                                    callback.onFailure();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
            jsObjRequest.setTag("message_share");
            queue.add(jsObjRequest);
        }
    }

    /**
     * Replaces the stored callback, but the next selectById overwrites it with its own argument.
     */
    public void setResponseCallback(ResponseCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Both a network error and a missing entry after a response end in onFailure, which carries no
     * detail.
     */
    public interface ResponseCallback {
        void onSuccess(ShareInfo shareInfo);

        void onFailure();
    }

}
