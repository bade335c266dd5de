/*
 * Remembers the current and previous screen names and the current and previous tabs in one shared
 * instance, shifting the old current value into previous on each set. Screen changes are also
 * copied into Crashlytics keys so crash reports show where the user was.
 */
package com.talronix.pepoandroid.helpers.tracking;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class TrackingRefManager {

    private final static TrackingRefManager instance;

    static {
        instance = new TrackingRefManager();
    }

    public static TrackingRefManager getInstance() {
        return instance;
    }

    private String previousScreen= null;
    private String currentScreen = null;
    private String previousTab = null;
    private String currentTab = null;

    private TrackingRefManager() {
    }

    public void setPreviousScreen(String previousScreen) {
        this.previousScreen = previousScreen;
    }

    public void setCurrentScreen(String currentScreen) {
        // Example: after setCurrentScreen("a") and then setCurrentScreen("b"), previousScreen is
        // "a" and currentScreen is "b"; setPreviousScreen, by contrast, overwrites previous
        // without touching Crashlytics.
        this.previousScreen = this.currentScreen;
        this.currentScreen = currentScreen;
        Crashlytics.setString("previous_screen", previousScreen);
        Crashlytics.setString("current_screen", currentScreen);
        Log.d("TrackingRefManager", "currentScreen = " + currentScreen + ", this.previousScreen = " + (previousScreen == null? "<null>": previousScreen));

    }

    public String getCurrentScreen() {
        return this.currentScreen;
    }

    public String getCurrentTab() {
        return this.currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.previousTab = this.currentTab;
        this.currentTab = currentTab;
    }

    /**
     * Clears only the in-memory values; the Crashlytics keys keep the last screens that were set.
     */
    public void resetRefs() {
        previousScreen = null;
        currentScreen = null;
        previousTab = null;
        currentTab = null;
    }
}
