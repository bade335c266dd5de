/*
 * Builds the screen-view analytics Bundle from five optional strings, set directly or copied from
 * a ScreenData. Setters mark the event dirty so the next build rewrites the bundle. writeToBundle
 * fills in the current user's getActionId when no user id was given, and hasBundle also requires a
 * screen.
 */
package com.talronix.pepoandroid.helpers.analytics.events;

import android.os.Bundle;

import com.talronix.pepoandroid.helpers.AppGlobals;

/**
 * Bundle keys:
 * "user_id" (falls back to the current user),
 * "screen",
 * "main_nav",
 * "ref_screen",
 * "screen_extra_data"
 */
public class ScreenEvent extends TrackedEvent {
    private String screen = null;
    private String mainNav = null;
    private String refScreen = null;
    private String userId = null;
    private String screenExtraData = null;

    public interface ScreenData extends EventData {

        String getRefScreen();

        String getUserId();

        String getScreenExtraData();

        String getMainNav();

        String getScreen();
    }

    public ScreenEvent() {
        super();
    }

    /**
     * Casts to ScreenData, so other EventData types fail with ClassCastException.
     */
    public void populateFrom(EventData data) {
        setScreen(((ScreenData) data).getScreen());
        setRefScreen(((ScreenData) data).getRefScreen());
        setMainNav(((ScreenData) data).getMainNav());
        setUserId(((ScreenData) data).getUserId());
        setScreenExtraData(((ScreenData) data).getScreenExtraData());
    }

    public void setScreen(String screen) {
        this.screen = screen;
        setDirty(true);
    }

    public void setMainNav(String mainNav) {
        this.mainNav = mainNav;
        setDirty(true);
    }

    public void setRefScreen(String refScreen) {
        this.refScreen = refScreen;
        setDirty(true);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        setDirty(true);
    }

    public void setScreenExtraData(String screenExtraData) {
        this.screenExtraData = screenExtraData;
        setDirty(true);
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        // A given non-empty user id wins; otherwise the current user's id is used, and with
        // neither the key is absent.
        if (isNotEmpty(userId)) {
            bundle.putString("user_id", userId);
        }
        else if (AppGlobals.currentUser != null) {
            // Storing the fallback in userId means later rebuilds reuse it even if
            // AppGlobals.currentUser changes, until setUserId sets a new value.
            userId = AppGlobals.currentUser.getActionId();
            bundle.putString("user_id", userId);
        }
        if (isNotEmpty(screen)) {
            bundle.putString("screen", screen);
        }
        if (isNotEmpty(mainNav)) {
            bundle.putString("main_nav", mainNav);
        }
        if (isNotEmpty(refScreen)) {
            bundle.putString("ref_screen", refScreen);
        }
        if (isNotEmpty(screenExtraData)) {
            bundle.putString("screen_extra_data", screenExtraData);
        }
    }

    @Override
    public boolean hasBundle() {
        // Checks screen for null only, so an empty screen passes here even though writeToBundle
        // leaves the "screen" key out.
        return super.hasBundle() && screen != null;
    }
}
