/*
 * Keeps a process-wide registry of live activities through one eagerly created singleton. Each
 * activity is held only by weak reference, so a registered activity can still be garbage
 * collected. Activities are added through addActivity, which skips duplicates. finishAll later
 * closes every one still alive and empties the list.
 */
package com.talronix.pepoandroid.helpers.utils;

import com.talronix.pepoandroid.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Used to keep track of active instances of {@link BaseActivity}.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    /**
     * Entries whose activity has been collected stay here as cleared references until finishAll
     * clears the list.
     */
    ArrayList<WeakReference<BaseActivity>> activities = new ArrayList<WeakReference<BaseActivity>>();

    public static ActivityStack getInstance() {return instance;}

    private ActivityStack() {}

    public void addActivity(BaseActivity activity) {
        // Null and already-registered activities are ignored, so registering the same activity
        // twice keeps a single entry.
        if (activity == null || indexOfActivity(activity) >= 0) return;
        WeakReference<BaseActivity> activityReference = new WeakReference<BaseActivity>(activity);
        this.activities.add(activityReference);
    }

    /**
     * Returns the index of the activity in the activity stack. -1 is returned if the activity is not found
     */
    private int indexOfActivity(BaseActivity activity) {
        if (activity != null) {
            for (WeakReference<BaseActivity> refs : activities) {
                BaseActivity candidate = refs.get();
                // Matching is by object identity, and cleared references are skipped.
                if (candidate != null && candidate == activity) {
                    return this.activities.indexOf(refs);
                }
            }
        }
        return -1;
    }

    public void finishAll() {
        for (WeakReference<BaseActivity> refs : activities) {
            BaseActivity activity = refs.get();
            // Activities already finishing are left alone; finishAffinity also finishes the
            // activities below this one in the same task.
            if (activity != null && !activity.isFinishing()) {
                activity.finishAffinity();
            }
        }
        // The list is emptied even of entries whose activity was already gone.
        activities.clear();
    }



}
