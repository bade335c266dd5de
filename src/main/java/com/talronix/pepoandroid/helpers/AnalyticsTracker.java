/*
 * Sends analytics events to the Facebook AppEventsLogger and pushes user properties to it.
 * trackEvent wraps a name and an optional params object into {event_name, params}. trackEventJson
 * turns that into a Bundle of string values and a possibly remapped name, and logEvent sends it.
 * setUserProperties works apart from these and records a successful upload in shared preferences.
 */
package com.talronix.pepoandroid.helpers;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class AnalyticsTracker {

    private static String logTag = "_EventsTracker";
    private static boolean debugLogging = false;

    /**
     * A null or empty name drops the event. A failed put is only printed, so the event can still
     * go out without params.
     */
    public static void trackEvent(String eventName, JSONObject values) {
        if (!TextUtils.isEmpty(eventName)) {
            JSONObject json = new JSONObject();
            try {
                json.put("event_name", eventName);
            } catch (Exception e){
                e.printStackTrace();
            }
            if (values != null) {
                try {
                    json.put("params", values);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            trackEventJson(json);
        }

    }

    /**
     * This method expects value of params in string format
     * */
    public static void trackEventJson(JSONObject eventData) {
        // Events without event_name are ignored. Any exception inside, such as a params value that
        // getString cannot read, drops the whole event rather than sending it partly built.
        if (eventData != null && eventData.has("event_name")) {
            try {
                String eventName = eventData.getString("event_name");
                JSONObject params = eventData.optJSONObject("params");
                Bundle bundle = new Bundle();
                if(params!=null) {
                    // Every param becomes a String extra, so a numeric value such as 3 reaches the
                    // logger as "3".
                    for (Iterator<String> iter = params.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        bundle.remove(key);
                        String value = params.getString(key);
                        bundle.putString(key, value);
                    }
                }
                // If AppGlobals.keyValueStore has an entry under the event name, that entry's
                // value is sent as the name instead; otherwise the name goes out unchanged.
                logEvent(AppGlobals.keyValueStore.containsKey(eventName) ? AppGlobals.keyValueStore.get(eventName) : eventName, bundle);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * A new logger bound to AppGlobals.application is made on every call. The debug dump, written
     * only when debugLogging is set, reads each extra with getString, so non-string extras print
     * as null.
     */
    public static void logEvent(String eventName, Bundle params) {
        AppEventsLogger.newLogger(AppGlobals.application).logEvent(eventName, params);
        if (debugLogging) {
            String message = "fireEvent :: \n=====\nEventName: \t\t" + eventName;
            for (String k : params.keySet()) {
                message += "\n" + k + ": \t\t" + params.getString(k);
            }
            message += "\n==========";
            Log.d(logTag, message);
        }
    }
    public static void setUserProperties(JSONObject userProperties) {
        // Properties are sent only once the logger has a user id; with none, the call does nothing
        // and the callback never runs.
        if(!TextUtils.isEmpty(AppEventsLogger.getUserID())) {
            GraphRequest.Callback callback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if(response.getError()==null){
                        if(debugLogging)
                            Log.d(logTag, "User properties updated for userId: " + AppEventsLogger.getUserID());
                        // The flag is written only after a response without error; a failed update
                        // leaves it as it was.
                        AppGlobals.preferencesEditor.putBoolean("segmentation_data_published", true);
                        AppGlobals.preferencesEditor.commit();
                    } else {
                        if(debugLogging)
                            Log.d(logTag, "User properties update failed for userId: " + AppEventsLogger.getUserID() + " with error " + response.getError());
                    }
                }
            };
            Bundle bundleUser = CommonUtils.jsonToBundle(userProperties);
            AppEventsLogger.updateUserProperties(bundleUser, callback);
        }
    }
}
