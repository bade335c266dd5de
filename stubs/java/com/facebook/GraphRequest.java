// Stand-in for the Facebook Android SDK's GraphRequest (com.facebook.android:facebook-core).
// No Graph server is reached: executeAsync answers on the main thread with an error response
// (no Facebook session in this build), as the SDK does for a request that fails on the client.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(null, new FacebookRequestError(
                FacebookRequestError.INVALID_ERROR_CODE, "No Facebook session for " + graphPath));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
