/*
 * Holds the user's settings and keeps them in AppGlobals.preferences, offered through one shared
 * instance. Getters read the committed preferences, while setters stage changes on the shared
 * AppGlobals.preferencesEditor; most return this so calls can be chained and then end with
 * commit(). saveSignUpFlowComplete, clearSoftLogout, setLastPostedConversation and
 * setMsgPostOptions commit by themselves, and that commit also writes any other changes still
 * staged on the editor. Staged values stay unseen by getters until committed.
 */
package com.talronix.pepoandroid.helpers;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * To store preferences values related to user
 */
public class UserPreferences {
    /**
     * Created eagerly when the class loads; with the private constructor below this is the only
     * instance.
     */
    private static final UserPreferences instance =  new UserPreferences();;
    public static UserPreferences getInstance() {

        return instance;
    }

    private UserPreferences(){}

    public UserPreferences clearFbUserId() {

        // Only staged; the id stays readable until commit() runs.
        AppGlobals.preferencesEditor.remove("fb_user_id");
        return this;
    }

    public boolean isFbConnected() {

        // A missing key reads as "", so a user with no stored id is reported as not connected.
        return !TextUtils.isEmpty( AppGlobals.preferences.getString("fb_user_id","") );
    }

    public String getFbUserId() {

        return AppGlobals.preferences.getString("fb_user_id","");
    }

    public UserPreferences setFbUserId(String facebookId) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("fb_user_id");
        editor.putString("fb_user_id", facebookId);

        return this;
    }

    public UserPreferences setFbDisconnectAllowed(boolean allowed) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("fb_disconnect_allowed");
        editor.putBoolean("fb_disconnect_allowed", allowed);

        return this;
    }

    public boolean isFbDisconnectAllowed() {

        // Defaults to true when the flag was never stored.
        return AppGlobals.preferences.getBoolean("fb_disconnect_allowed", true);
    }

    public UserPreferences setDialCode(int dialCodeId) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("dial_code");
        editor.putInt("dial_code", dialCodeId);
        return this;

    }

    public UserPreferences setUserId(int userId) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("user_id");
        editor.putInt("user_id",  userId);
        return this;
    }

    public UserPreferences setUserName(String userName) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("user_name");
        editor.putString("user_name", userName);
        return this;
    }

    public UserPreferences setProfileImagePath(String imagePath) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("profile_image_path");
        editor.putString("profile_image_path", imagePath);
        return this;
    }

    public UserPreferences setBadge(String badge) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("badge");
        editor.putString("badge", badge);
        return this;
    }

    public UserPreferences setFullNameValidationRegex(String validationRegex) {

        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("full_name_validation_regex");
        editor.putString("full_name_validation_regex", validationRegex);
        return this;
    }

    public String getUserName() {

        return AppGlobals.preferences.getString("user_name","");
    }

    public String getProfileImagePath() {

        return AppGlobals.preferences.getString("profile_image_path", "");
    }

    public String getBadge() {

        // Falls back to "not_verified" when no badge is stored.
        return AppGlobals.preferences.getString("badge", "not_verified");
    }

    /**
     * Boxed from an int, so it is never null; 0 means no id is stored.
     */
    public Integer getUserId() {
        return  AppGlobals.preferences.getInt("user_id", 0);
    }

    /**
     * Same as getUserId: never null, with 0 meaning no dial code is stored.
     */
    public Integer getDialCode() {
        return AppGlobals.preferences.getInt("dial_code", 0);
    }

    public void saveSignUpFlowComplete() {

        // Reads the committed name, so a setUserName("x") still pending gives false here, even
        // though the commit below then saves that name.
        boolean signUpFlowComplete = (!TextUtils.isEmpty(getUserName()));
        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("signUpFlowComplete");
        editor.putBoolean("signUpFlowComplete", signUpFlowComplete);
        editor.commit();
    }

    public boolean isSignUpFlowComplete() {

        return AppGlobals.preferences.getBoolean("signUpFlowComplete", false);
    }

    public void commit() {
        AppGlobals.preferencesEditor.commit();
    }

    public int getNotificationCounts(){

       return AppGlobals.preferences.getInt("notification_counts", 0);
    }

    /**
     * Staged only; callers need commit() for this and the other plain setters that follow.
     */
    public void setNotificationCounts(int counts){

        AppGlobals.preferencesEditor.putInt("notification_counts", counts);
    }

    public int getSecretChannelsUnread(){

        return AppGlobals.preferences.getInt("secret_channels_unread", 0);
    }

    public void setSecretChannelsUnread(int counts){

        AppGlobals.preferencesEditor.putInt("secret_channels_unread", counts);
    }

    public String getGcmRegistrationId(){

        return AppGlobals.preferences.getString("gcm_registration_id", "");
    }

    public void setGcmRegistrationId(String id){

        AppGlobals.preferencesEditor.putString("gcm_registration_id", id);
    }

    public String getDeviceId(){

        return AppGlobals.preferences.getString("device_id", "");
    }

    public void setDeviceId(String id){

        AppGlobals.preferencesEditor.putString("device_id", id);
    }

    public long getNotificationStatusSentTime(){

        return AppGlobals.preferences.getLong("notification_status_sent_time", 0);
    }

    public String getNotificationTokenSent(){

        return AppGlobals.preferences.getString("notification_token_sent", "");
    }

    /**
     * Use commit() after this
     */
    public void setNotificationStatus(long timeMillis, String token){

        AppGlobals.preferencesEditor.putLong("notification_status_sent_time", timeMillis);
        AppGlobals.preferencesEditor.putString("notification_token_sent", token);
    }

    public void setNotificationEnabled(int enabled){
        AppGlobals.preferencesEditor.putInt("are_notification_enabled", enabled);
    }

    public int getNotificationEnabled(){
        // Defaults to -1, which tells apart "never stored" from any value a caller has saved.
        return AppGlobals.preferences.getInt("are_notification_enabled", -1);
    }

    /**
     * Commits right away, which also writes any other pending staged edits.
     */
    public void clearSoftLogout(){

        AppGlobals.preferencesEditor.remove("soft_logged_out");
        commit();
    }

    public boolean isSoftLoggedOut(){

        return AppGlobals.preferences.getBoolean("soft_logged_out", false);
    }

    /**
     * Commits right away, unlike most setters.
     */
    public void setLastPostedConversation(long id){

        AppGlobals.preferencesEditor.putLong("last_posted_conversation", id);
        commit();
    }

    public long getLastPostedConversation(){
        return AppGlobals.preferences.getLong("last_posted_conversation", 0);
    }

    public void setMsgPostOptions(int msgOptions){
        AppGlobals.preferencesEditor.putInt("msg_post_options", msgOptions);
        commit();
    }

    public int getMsgPostOptions(){

        return AppGlobals.preferences.getInt("msg_post_options", 0);
    }
}
