package com.talronix.pepoandroid.helpers;

import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Control flags come from the cookies of the default CookieManager. They change only when
 * refreshCookieCache runs, and until then every check reads 0.
 */
public class DeviceControlManager implements ProfileEditor.ProfileEditListener {

    private static HashMap<String, String> deviceControlFlags = new HashMap<>();
    private static ProfileEditor loginManager;

    public static boolean isStorageAllowed() {
        // Bit 0 is checked here, bit 1 in isCameraAllowed and bit 2 in isAudioAllowed.
        return maskControlFlags(1) != 0;
    }

    public static boolean isAudioAllowed() {
        return maskControlFlags(1 << 2) != 0;
    }

    public static boolean isCameraAllowed() {
        return maskControlFlags(1 << 1) != 0;
    }

    /**
     * Returns the masked bit itself, not 0 or 1, so compare it to 0.
     */
    private static int maskControlFlags(int flag) {
        return getDeviceControlFlags() & flag;
    }

    public static int getDeviceControlFlags() {
        int flag = 0;
        try {
            // A missing cookie or a non-integer value gives 0, so every check reads false.
            flag = deviceControlFlags.containsKey("device_control_flag") ? Integer.parseInt(deviceControlFlags.get("device_control_flag")) : 0;
        } catch (Exception e) {
        }
        return flag;
    }

    public static void refreshCookieCache() {
        // Requires a java.net.CookieManager installed as the default handler. Otherwise this
        // throws.
        CookieManager manager = (CookieManager) CookieHandler.getDefault();
        List<HttpCookie> cookies = manager.getCookieStore().getCookies();

        // Cleared first so removed cookies stop counting. When names repeat, the later cookie in
        // the list wins.
        deviceControlFlags.clear();
        for (HttpCookie cookie : cookies) {
            deviceControlFlags.put(cookie.getName(), cookie.getValue());
        }

    }

    /**
     * Always returns 0.
     */
    public static int syncFbAccount() {
        if (deviceControlFlags.containsKey("pepo_fb"))
            UserPreferences.getInstance().setFbUserId(deviceControlFlags.get("pepo_fb")).commit();
        return 0;
    }

    /**
     * A refresh starts only when loginManager is null. It stays set until onPicsUpdated or
     * onProfileUpdateError clears it.
     */
    public static void refreshFacebookToken() {
        if (DeviceControlManager.isCameraAllowed()) {
            Log.d(DeviceControlManager.class.getName(), "Refresh Fb Access Token");
            if (DeviceControlManager.loginManager == null) {
                DeviceControlManager deviceControlManager = new DeviceControlManager();
                FacebookConnectHelper con = new FacebookConnectHelper();
                DeviceControlManager.loginManager = new ProfileEditor();
                DeviceControlManager.loginManager.setFacebookSession(con);
                DeviceControlManager.loginManager.setProfileListener(deviceControlManager);
                DeviceControlManager.loginManager.setRefreshTokenOnly(true);
                DeviceControlManager.loginManager.updateProfileDetails(null, null, null, null, null, null, null);
            }
        }

        if (DeviceControlManager.isAudioAllowed()) {
            Log.d(DeviceControlManager.class.getName(), "Flush Local Db");
        }
    }

    @Override
    public void onPicsUpdated(String coverUrl, String profileUrl) {
        // Dropping the listeners and the static reference lets the next call start a fresh
        // refresh.
        loginManager.setFacebookSession(null);
        loginManager.setProfileListener(null);
        loginManager = null;
    }

    @Override
    public void onFieldUpdated(JSONObject jsonObject) {
    }

    @Override
    public void onProfileUpdateError(JSONObject jsonObject) {
        loginManager.setFacebookSession(null);
        loginManager.setProfileListener(null);
        loginManager = null;
    }

    @Override
    public void onFieldUpdateError(JSONObject jsonObject) {

    }
}
