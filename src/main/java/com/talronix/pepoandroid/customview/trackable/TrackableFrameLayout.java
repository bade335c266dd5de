/*
 * A FrameLayout that owns one Tracker and forwards screen, source and action data to it, then
 * reports actions through it. The setters store data in that tracker, and getTrackerAdapter
 * returns the same instance, so other code works on the data stored here. The track methods send
 * an action with a verb through the same tracker.
 */
package com.talronix.pepoandroid.customview.trackable;

import android.content.Context;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.helpers.tracking.Tracker;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.analytics.events.ScreenEvent;
import com.talronix.pepoandroid.helpers.analytics.events.SourceEvent;

public class TrackableFrameLayout extends FrameLayout {
    /**
     * Created with the view, so each layout instance keeps its own tracking state.
     */
    private Tracker trackerAdapter = new Tracker() ;

    public TrackableFrameLayout(Context context) {
        super(context);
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
     * Same as the three-argument form, with a null source position.
     */
    public void track(String verb, ActionEvent.ActionData actionData) {
        track(verb, actionData, null);
    }

    public void track(String verb, ActionEvent.ActionData actionData, String sourcePosition) {
        trackerAdapter.trackAction(verb, actionData, sourcePosition);
    }
}
