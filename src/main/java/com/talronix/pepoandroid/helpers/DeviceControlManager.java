/*
 * Reads cookies into a static name-to-value cache and derives device control bits and a Facebook
 * user id from it. refreshCookieCache must run first; until then, or when no device_control_flag
 * cookie exists, every flag reads as 0. When bit 1 is set, refreshFacebookToken starts a
 * token-only ProfileEditor update. It keeps the editor in a static field and uses a fresh instance
 * of this class as its listener.
 */
package com.talronix.pepoandroid.helpers;

import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DeviceControlManager implements ProfileEditor.ProfileEditListener {

    private static HashMap<String, String> cookieCache = new HashMap<>();
    private static ProfileEditor profileEditor;

    public static boolean isStorageAllowed() {
        // Bit 0 is checked here, bit 1 in shouldRefreshFbToken and bit 2 in shouldFlushLocalDb.
        return maskControlFlags(1) != 0;
    }

    public static boolean shouldFlushLocalDb() {
        return maskControlFlags(1 << 2) != 0;
    }

    public static boolean shouldRefreshFbToken() {
        return maskControlFlags(1 << 1) != 0;
    }

    private static int maskControlFlags(int flag) {
        return getDeviceControlFlags() & flag;
    }

    /**
     * A missing cookie, or one that is not a decimal integer, gives 0. For example, "5" (binary
     * 101) sets bits 0 and 2, so isStorageAllowed and shouldFlushLocalDb are true and
     * shouldRefreshFbToken is false.
     */
    public static int getDeviceControlFlags() {
        int flag = 0;
        try {
            flag = cookieCache.containsKey("device_control_flag") ? Integer.parseInt(cookieCache.get("device_control_flag")) : 0;
        } catch (Exception e) {
        }
        return flag;
    }

    public static void refreshCookieCache() {
        // Requires the process-wide CookieHandler to be a CookieManager. The cache is rebuilt from
        // scratch, and a later cookie with the same name replaces an earlier one.
        CookieManager manager = (CookieManager) CookieHandler.getDefault();
        List<HttpCookie> cookies = manager.getCookieStore().getCookies();

        cookieCache.clear();
        for (HttpCookie cookie : cookies) {
            cookieCache.put(cookie.getName(), cookie.getValue());
        }

    }

    /**
     * Stores the pepo_fb cookie value as the Facebook user id when that cookie is present; the
     * return value is 0 either way.
     */
    public static int syncFbAccount() {
        if (cookieCache.containsKey("pepo_fb"))
            UserPreferences.getInstance().setFbUserId(cookieCache.get("pepo_fb")).commit();
        return 0;
    }

    /**
     * A refresh starts only when profileEditor is null. It stays set until onPicsUpdated or
     * onProfileUpdateError clears it.
     */
    public static void refreshFacebookToken() {
        if (DeviceControlManager.shouldRefreshFbToken()) {
            Log.d(DeviceControlManager.class.getName(), "Refresh Fb Access Token");
            if (DeviceControlManager.profileEditor == null) {
                DeviceControlManager deviceControlManager = new DeviceControlManager();
                FacebookConnectHelper con = new FacebookConnectHelper();
                DeviceControlManager.profileEditor = new ProfileEditor();
                DeviceControlManager.profileEditor.setFacebookSession(con);
                DeviceControlManager.profileEditor.setProfileListener(deviceControlManager);
                DeviceControlManager.profileEditor.setRefreshTokenOnly(true);
                DeviceControlManager.profileEditor.updateProfileDetails(null, null, null, null, null, null, null);
            }
        }

        if (DeviceControlManager.shouldFlushLocalDb()) {
            Log.d(DeviceControlManager.class.getName(), "Flush Local Db");
        }
    }

    @Override
    public void onPicsUpdated(String coverUrl, String profileUrl) {
        // Clearing the static editor lets the next refreshFacebookToken start a new refresh.
        profileEditor.setFacebookSession(null);
        profileEditor.setProfileListener(null);
        profileEditor = null;
    }

    @Override
    public void onFieldUpdated(JSONObject jsonObject) {
    }

    @Override
    public void onProfileUpdateError(JSONObject jsonObject) {
        profileEditor.setFacebookSession(null);
        profileEditor.setProfileListener(null);
        profileEditor = null;
    }

    @Override
    public void onFieldUpdateError(JSONObject jsonObject) {

    }
}
