/*
 * A LinearLayout that owns its own Tracker and forwards screen, source and action data to it
 * through setters. Unlike the frame and relative variants it has no track method, so callers
 * report actions by fetching the tracker with getTrackerAdapter.
 */
package com.talronix.pepoandroid.customview.trackable;

import android.content.Context;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.helpers.tracking.Tracker;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.analytics.events.ScreenEvent;
import com.talronix.pepoandroid.helpers.analytics.events.SourceEvent;

public class TrackableLinearLayout extends LinearLayout {
    /**
     * Each layout instance has a separate tracker, created at construction.
     */
    private Tracker trackerAdapter = new Tracker() ;

    public TrackableLinearLayout(Context context) {
        super(context);
    }


    public void setScreenParams(ScreenEvent.ScreenData screenData) {
        trackerAdapter.addScreenParam(screenData);
    }

    /**
     * A whole SourceEvent goes to setSourceParams, while the SourceData overload below goes to
     * addSourceParam.
     */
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
}
