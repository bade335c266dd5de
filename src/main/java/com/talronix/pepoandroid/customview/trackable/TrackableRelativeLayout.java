/*
 * A RelativeLayout that holds one Tracker per instance and passes tracking data to it. Whole
 * ScreenEvent or SourceEvent objects go to the tracker's set methods, and single ScreenData,
 * SourceData or ActionData items go to its add methods. getTrackerAdapter returns that same
 * tracker, and track reports an action with a verb, the action data and an optional source
 * position. The three constructors mirror RelativeLayout's, so the view can be built in code or
 * inflated from XML.
 */
package com.talronix.pepoandroid.customview.trackable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.helpers.tracking.Tracker;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.analytics.events.ScreenEvent;
import com.talronix.pepoandroid.helpers.analytics.events.SourceEvent;

public class TrackableRelativeLayout extends RelativeLayout {
    private Tracker trackerAdapter = new Tracker() ;

    public TrackableRelativeLayout(Context context) {
        super(context);
    }

    public TrackableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScreenParams(ScreenEvent screenEvent) {
        trackerAdapter.setScreenParams(screenEvent);
    }

    public void setScreenParams(ScreenEvent.ScreenData screenData) {
        trackerAdapter.addScreenParam(screenData);
    }

    public void setSourceParams(SourceEvent sourceEvent) {
        trackerAdapter.setSourceParams(sourceEvent);
    }

    public void setSourceParams(SourceEvent.SourceData sourceData) {
        trackerAdapter.addSourceParam(sourceData);
    }

    public void setActionParams(ActionEvent.ActionData actionData) {
        trackerAdapter.addActionParam(actionData);
    }

    public Tracker getTrackerAdapter() {
        return trackerAdapter;
    }
    /**
     * Delegates with a null source position.
     */
    public void track(String verb, ActionEvent.ActionData actionData) {
        track(verb, actionData, null);
    }

    public void track(String verb, ActionEvent.ActionData actionData, String sourcePosition) {
        trackerAdapter.trackAction(verb, actionData, sourcePosition);
    }
}
