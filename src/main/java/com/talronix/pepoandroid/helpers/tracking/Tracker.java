/*
 * Assembles one analytics event at a time from three parameter groups, screen, source and action,
 * held by each Tracker instance, and forwards the merged Bundle to AnalyticsTracker. Screen and
 * source groups are either replaced wholesale through the set methods or filled in through the add
 * methods. trackAction wraps the low-level trackEvent, which checks its required inputs, merges
 * the bundles and adds the action name.
 */
package com.talronix.pepoandroid.helpers.tracking;

import android.os.Bundle;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.analytics.events.ScreenEvent;
import com.talronix.pepoandroid.helpers.analytics.events.SourceEvent;

/*
 * Tracks analytics events built from screen, source and action parameters.
 * */

public class Tracker {

    /**
     * Each instance starts with empty groups; trackEvent refuses to send anything until the screen
     * group reports a bundle.
     */
    private ScreenEvent screenParams = new ScreenEvent();
    private SourceEvent sourceParams = new SourceEvent();
    private  ActionEvent actionParams = new ActionEvent();
    private String eventName = defaultEventName;

    private static String TAG = "TrackerAdapterV2";
    private static String defaultEventName = "pepo_fe_event_v2";
    private static boolean debugEnabled = false;

    /**
     * Stores the given object itself, so later addScreenParam calls write into the caller's
     * object.
     */
    public void setScreenParams(ScreenEvent screenEvent) {
        this.screenParams = screenEvent;
    }

    public void addScreenParam(ScreenEvent.ScreenData screenData) {
        this.screenParams.populateFrom(screenData);
    }

    public void setSourceParams(SourceEvent sourceEvent) {
        this.sourceParams = sourceEvent;
    }

    public void addSourceParam(SourceEvent.SourceData sourceData) {
        this.sourceParams.populateFrom(sourceData);
    }

    public void addActionParam(ActionEvent.ActionData actionData) {
        this.actionParams.populateFrom(actionData);
    }

    public ScreenEvent getScreenParams() {
        return screenParams;
    }

    public SourceEvent getSourceParams() {
        return sourceParams;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * A null actionData is allowed, and the event is still sent. A non-null sourceViewId is
     * written into the shared sourceParams only for this one event. The saved value is written
     * back after trackEvent returns.
     */
    public void trackAction(String actionName, ActionEvent.ActionData actionData, String sourceViewId) {
        if (actionData == null && debugEnabled)
            Log.w(TAG, "TrackableData is null!. Still going ahead with tracking.");

        // A fresh ActionEvent per call keeps one event's action data from carrying into the next.
        ActionEvent actionParams = new ActionEvent();
        if(actionData != null)
            actionParams.populateFrom(actionData);

        // Example: with a stored source view id of "feed" and sourceViewId "card", the event is
        // sent with "card" and the stored id is set back to "feed" afterwards; passing null leaves
        // "feed" in place for the event.
        String current_sourceViewId = this.sourceParams.getSourceViewId();
        if( sourceViewId != null)
            this.sourceParams.setSourceViewId(sourceViewId);

        trackEvent(getEventName(), actionName, null, actionParams, this.sourceParams, this.screenParams);
        this.sourceParams.setSourceViewId(current_sourceViewId);
    }

    public void trackEvent(String eventName, String actionName, String actionExtraData, ActionEvent actionEvent, SourceEvent sourceParams, ScreenEvent screenParams) {
        if(eventName == null) {
            Log.e(TAG, "trackAction: eventName is null!");
            return;
        }
        if(actionName == null) {
            Log.e(TAG, "trackAction: actionName is null!");
            return;
        }
        if(screenParams == null || !screenParams.hasBundle()) {
            Log.e(TAG, "trackAction: Ignoring trackAction because screenParams are null or not valid. actionName = " + actionName);
            return;
        }
        // Groups are merged in the order screen, source, action, extra data, then "action", so on
        // a shared key the later group wins and "action" always carries actionName.
        Bundle b = new Bundle();
        b.putAll(screenParams.build());

        // Source and action groups are optional: when missing or empty the event still goes out
        // without them, and the warnings are logged only when debugEnabled is set.
        if(sourceParams == null || !sourceParams.hasBundle()) {
            if(debugEnabled)
                Log.w(TAG, "trackAction: sourceParams is null or not valid for actionName = " + actionName + ". Event will be fired");
        }else {
            b.putAll(sourceParams.build());
        }

        if(actionEvent == null || !actionEvent.hasBundle()) {
            if(debugEnabled)
                Log.w(TAG, "trackAction: actionParams is null or not valid for actionName = " + actionName + ". Event will be fired");

        } else {
            b.putAll(actionEvent.build());
        }

        // A null or empty actionExtraData adds no key at all; trackAction always passes null here.
        if(actionExtraData != null && actionExtraData.length() > 0) {
            b.putString("action_extra_data", actionExtraData);
        }

        b.putString("action", actionName);

        AnalyticsTracker.logEvent(eventName, b);
    }
}
