package com.talronix.pepoandroid.fragments;

import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.tracking.TrackingRefManager;
import com.talronix.pepoandroid.helpers.analytics.events.ScreenEvent;
import com.talronix.pepoandroid.pojos.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment that tracks screen and content views for analytics.
 */
public abstract class TrackedBaseFragment extends VisibilityAwareFragment implements ScreenEvent.ScreenData{
    private static String TAG = "_BaseFragment";

    /** Name of the screen on which we are, for analytics tracking */
    private String screenName = "";

    /** Name of the screen from which we come */
    private String refScreenName = "";

    /** Set to true, if this fragment was already viewd */
    private boolean contentViewTracked = false;

    /** If true, updateTrackingRefManager and trackContentViewOnce will be called in onResume */
    boolean trackOnResume = true;

    /** Name of the main navigation flow */
    private String mainNavFlowName = "";

    /**
     * Ref names are read at construction, before this fragment's own onResume sets the current
     * screen. So refScreen is whichever screen was current when the object was created.
     */
    public TrackedBaseFragment() {
        super();

        // Capture values
        captureRefNames();
        // The screen name is looked up from the simple class name, so subclasses get their own
        // name unless they call setScreenName.
        this.setScreenName(ScreenNames.getScreenName(getClass().getSimpleName()));

        // Turn on tracking by default
        this.setTrackOnResume(true);
    }


    @Override
    public String getRefScreen(){
        return refScreenName;
    }

    @Override
    public String getUserId(){
        UserData user = AppGlobals.currentUser;
        return user == null ? null : user.getActionId();
    }

    @Override
    public String getScreenExtraData(){
        return null;
    }

    public boolean isContentViewTracked(){
        return contentViewTracked;
    }

    @Override
    public String getMainNav(){
        return mainNavFlowName;
    }

    public void setContentViewTracked(boolean value)
    {
        contentViewTracked = value;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Puts the current screenName into TrackingRefManager.
     * For this to work, clients must make sure, that screenName is filled in, prior to
     * calling this method. The method will thus not derive the screenName from the
     * calling class.
     */
    protected void updateTrackingRefManager(){
        // A null or empty name leaves TrackingRefManager unchanged, so the previous screen stays
        // current.
        if ((screenName != null) && !TextUtils.isEmpty(screenName)){
            Log.d(TAG, "updateTrackingRefManager :: Setting screenName = " + (screenName == null ? "<null>" : screenName));
            TrackingRefManager.getInstance().setCurrentScreen(screenName);
        }
    }

    @Override
    public String getScreen() {
        return screenName;
    }

    /**
     * Reads the name of the last screen and of the current main navigation tab
     * from TrackingRefManager, to be able to track refScreen.
     */
    protected void captureRefNames(){
        // Read last value from TrackingRefManager
        this.refScreenName = TrackingRefManager.getInstance().getCurrentScreen();
        Log.d(TAG, "Setting refScreenName = " + (refScreenName == null ? "<null>" : refScreenName));

        // Get main flow
        this.mainNavFlowName = TrackingRefManager.getInstance().getCurrentTab();
        Log.d(TAG, "Setting mainNavFlowName = " + (mainNavFlowName == null ? "<null>" : mainNavFlowName));
    }

    /**
     * Specifies, if trackingRef and contentView-Tracking should happen in onResume
     */
    public void setTrackOnResume(boolean trackOnResume){
        this.trackOnResume = trackOnResume;
    }



    /**
     * Tracks the content view only if it was not tracked yet.
     */
    public void trackContentViewOnce(){
        this.trackContentView(false);
    }

    /**
     * Tracks a content viewed event, according to user, screen and such.
     * If forceFlag is true, tracks even if the content view was already tracked.
     *
     * @param forceFlag True, if contentViewed is to be tracked, no matter what contentViewedTracked is
     */
    public void trackContentView(boolean forceFlag){
        // forceFlag bypasses the once-only check, for example for a repeated view of the same
        // instance.
        boolean shouldTrack = forceFlag == true || contentViewTracked == false;
        if (shouldTrack == true){
            JSONObject params = buildTrackingParams();
            if (params != null){
                AnalyticsTracker.trackEvent("fb_mobile_content_view", params);
            }

            // Set even when no event was sent, so later calls without forceFlag are ignored.
            this.contentViewTracked = true;
        } else{
            Log.d(TAG, "trackContentViewed called, but ignored. "
                    + "self = " + getClass().getSimpleName()
                    + ", forceFlag = " + (forceFlag == true ? "true" : "false")
                    + ", contentViewedTracked = " + (contentViewTracked == true ? "true" : "false")
            );
        }
    }

    /**
     * Empty names are left out of the parameters. user_id is added only while a current user
     * exists.
     */
    public JSONObject buildTrackingParams() {
        JSONObject extra = new JSONObject();

        if (!TextUtils.isEmpty(screenName)){
            try {
                extra.put("screen", screenName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(refScreenName)){
            try {
                extra.put("ref_screen", refScreenName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(mainNavFlowName)){
            try {
                extra.put("main_nav", mainNavFlowName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(AppGlobals.currentUser != null){
            int id = AppGlobals.currentUser.getUserId();
            try {
                extra.put("user_id", id);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return extra;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(trackOnResume){
            // This makes this screen the current one, and therefore the ref for fragments
            // constructed afterwards.
            updateTrackingRefManager();
            trackContentViewOnce();
        }
    }

    public void trackEvent(String action){
        JSONObject data = buildTrackingParams();
        try {
            // The action is added to the same parameters as a content view.
            data.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", data);
    }
}
