package com.talronix.pepoandroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ConnectivityReceiver;
import com.talronix.pepoandroid.helpers.CrashHandler;
import com.talronix.pepoandroid.helpers.PersistentCookieStore;
import com.talronix.pepoandroid.helpers.ToolComponentFactory;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.DatabaseHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ReactionGridMetrics;
import com.talronix.pepoandroid.pojos.Tag;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashSet;
import java.util.Set;

/**
 * The process. onCreate fills the AppGlobals that everything else reads, restores the logged-in
 * user from the preferences and starts tracking the foreground activity.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static MyApplication instance;
    private static ToolComponentFactory helper;

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedActivities;
    /**
     * Process-wide objects kept alive here (the SignUpFlowManager instance).
     */
    private final Set<Object> heldObjects = new HashSet<>();
    private ReactionGridMetrics reactionGridMetrics;

    public static MyApplication getInstance() {
        return instance;
    }

    public static ToolComponentFactory getHelper() {
        return helper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        helper = new ToolComponentFactory(this);
        AppGlobals.application = AppGlobals.appContext = AppGlobals.mInstance = AppGlobals.AppContextHolder = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        AppGlobals.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppGlobals.preferencesEditor = AppGlobals.preferences.edit();
        AppGlobals.databaseHelper = AppGlobals.dbHelper = new DatabaseHelper(this);

        // VolleyManager reads the default cookie handler when its class loads, and
        // DeviceControlManager expects a java.net.CookieManager there. Its store is kept on disk: the
        // session outlives a restart (a 401 while logged in logs the user out, ApiJsonRequest).
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(this), CookiePolicy.ACCEPT_ALL));
        VolleyManager.init(this);

        initScreenFigures();
        AppGlobals.isNetworkConnected = ConnectivityReceiver.isConnected();
        registerActivityLifecycleCallbacks(this);

        // A logged-in user lands on the home screen: SignUpFlowManager routes on currentUser.
        CommonUtils.refreshCurrentUser();
    }

    /**
     * screenWidth, displayWidth and screenSize are the screen width and displayHeight the screen
     * height in pixels. screenHeight is read as the app bar height (square toolbar buttons, the
     * connectivity bar placed below the app bar). navigationBarHeight is taken off the keyboard
     * height.
     */
    private void initScreenFigures() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        AppGlobals.screenWidth = AppGlobals.displayWidth = AppGlobals.screenSize = metrics.widthPixels;
        AppGlobals.displayHeight = metrics.heightPixels;
        AppGlobals.screenDensity = metrics.density;

        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            AppGlobals.screenHeight = TypedValue.complexToDimensionPixelSize(value.data, metrics);
        }
        AppGlobals.toastTopOffset = AppGlobals.screenHeight;

        int navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (navigationBarId > 0) {
            AppGlobals.navigationBarHeight = getResources().getDimensionPixelSize(navigationBarId);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void addObject(Object object) {
        heldObjects.add(object);
    }

    public void removeObject(Object object) {
        heldObjects.remove(object);
    }

    public Tag getTagById(int tagId) {
        return TagEntityModel.getInstance().selectById(tagId);
    }

    public Tag getTag2(Integer tagId) {
        return getTagById(tagId);
    }

    /**
     * The logout request has ended: the session cookies it carried are dropped.
     */
    public void onLogoutComplete() {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    public void setUserIdentity(String userId, String email, String fullName) {
        Crashlytics.setString("user_id", userId);
        Crashlytics.setString("user_email", email);
        Crashlytics.setString("user_name", fullName);
    }

    public void setUserProperties(String userId, String dialCode, String userName) {
        Crashlytics.setString("user_id", userId);
        Crashlytics.setString("dial_code", dialCode);
        Crashlytics.setString("user_name", userName);
    }

    /**
     * The metrics depend on the screen width only, so every style shares one instance.
     */
    public ReactionGridMetrics getReactionGridMetrics(int style) {
        if (reactionGridMetrics == null) {
            reactionGridMetrics = new ReactionGridMetrics(AppGlobals.screenWidth);
        }
        return reactionGridMetrics;
    }

    /**
     * Leak-watch hooks of destroyed fragments. No reference watcher is part of this build, so
     * nothing is watched.
     */
    public void watch(Object reference, String name) {
    }

    public void watchReference(Object reference, String name) {
        watch(reference, name);
    }

    public void releaseRef(Object reference, String name) {
        watch(reference, name);
    }

    public void handleEvent(Object reference, String name) {
        watch(reference, name);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        AppGlobals.isAppInForeground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == getCurrentActivity()) {
            setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        AppGlobals.isAppInForeground = startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
