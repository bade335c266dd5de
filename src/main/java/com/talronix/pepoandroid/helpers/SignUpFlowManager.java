/*
 * Drives the sign-up, log-in and profile-setup sequence as a lazily created singleton. Each screen
 * reports itself through setFlowType, which also marks that step completed. The caller chooses the
 * track with setCurrentStep, and nextFragment uses the track and the last reported screen to
 * return the next fragment. When the next stop is an activity instead, nextFragment returns null
 * and sets targetClass for the caller to launch. The server's show_* flags fill enabledSteps, and
 * a step counts as pending only if it is enabled and not yet completed. Chosen tags, location and
 * conversation ids are sent through UserRequests.updateProfile and cleared when the response
 * reports success.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talronix.pepoandroid.MainActivity;
import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.ProfileSetupActivity;
import com.talronix.pepoandroid.ShareActivity;
import com.talronix.pepoandroid.SoftLoggedOutActivity;
import com.talronix.pepoandroid.StartStoryActivity;
import com.talronix.pepoandroid.SuggestionsActivity;
import com.talronix.pepoandroid.fragments.ChannelSelectionFragment;
import com.talronix.pepoandroid.fragments.GetFacebookProfileFragment;
import com.talronix.pepoandroid.fragments.ImportContactsFragment;
import com.talronix.pepoandroid.fragments.InterestSelectionFragment;
import com.talronix.pepoandroid.fragments.LoginFragment;
import com.talronix.pepoandroid.fragments.LoginSignupFragment;
import com.talronix.pepoandroid.fragments.OtpFragment;
import com.talronix.pepoandroid.fragments.TrackedBaseFragment;
import com.talronix.pepoandroid.fragments.UpdateProfileFragment;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.pojos.Place;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpFlowManager implements UserRequests.UpdateProfileListener {
    private String flowType;
    private String currentStep;
    private Intent pendingIntent;
    private Class targetClass;
    private JSONArray tags;
    private JSONArray conversationIds;
    private SharedPreferences prefs;
    private Place currentLocation;
    private JSONObject signupData;
    /**
     * Keys are screen names from ScreenNames, plus the SuggestionsActivity class name and
     * "update_profile_request".
     */
    private JSONObject enabledSteps;
    /**
     * Keys are whatever strings were passed to setFlowType or putStepCompleted, normally the same
     * screen names used in enabledSteps.
     */
    private JSONObject completedSteps;
    private UserRequests apiRequester;

    private static SignUpFlowManager instance;

    /**
     * Captures AppGlobals.preferences at construction, so preferences must be set before the first
     * getInstance. The manager also registers itself to receive updateProfile responses.
     */
    private SignUpFlowManager(){
        this.tags = new JSONArray();
        this.conversationIds = new JSONArray();
        this.signupData = new JSONObject();
        this.enabledSteps = new JSONObject();
        this.completedSteps = new JSONObject();
        this.apiRequester = new UserRequests();
        apiRequester.setUpdateProfileListener(this);
        prefs = AppGlobals.preferences;
    }

    public Place getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Place currentLocation) {
        this.currentLocation = currentLocation;
    }

    public JSONArray getTags() {
        return tags;
    }

    /**
     * A null argument becomes an empty array, so getTags never returns null and later length()
     * calls cannot fail on null. setConversationIds below follows the same rule.
     */
    public void setTags(JSONArray tags) {
        if(tags == null) {
            this.tags = new JSONArray();
        } else {
            this.tags = tags;
        }
    }

    public JSONArray getConversationIds() {
        return conversationIds;
    }

    public void setConversationIds(JSONArray conversationIds) {
        if(conversationIds == null) {
            this.conversationIds = new JSONArray();
        } else {
            this.conversationIds = conversationIds;
        }
    }

    public String getFlowType() {
        return flowType;
    }

    /**
     * Besides recording the last screen, this marks it completed. An empty name still becomes
     * flowType but is not recorded in completedSteps.
     */
    public void setFlowType(String flowType) {
        this.flowType = flowType;
        putStepCompleted(flowType, true);
    }

    public String getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(String currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * The step chosen on the intro story, "Sign up" or "Log in", shown as the title of its screens.
     */
    public String getFlowTitle() {
        return currentStep;
    }

    /**
     * The other flow screens call setFlowType on resume; this is the same call.
     */
    public void setCurrentScreen(String screenName) {
        setFlowType(screenName);
    }

    /**
     * Stores the four values that OtpFragment.newInstance later reads. If nextFragment reaches the
     * OTP step before this runs, getString throws, the exception is caught and printed, and no
     * fragment is returned.
     */
    public void saveSignupData(String countryCode, String phoneNo, int dialingCode, boolean isFbSignUp) {
        try {
            signupData.put("country_code", countryCode);
            signupData.put("phone_no", phoneNo);
            signupData.put("dialing_code", dialingCode);
            signupData.put("is_fb_signup", isFbSignUp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the instance and registers it with the application. After
     * clearInstance, the next call builds a fresh manager with empty tags, steps and signup data.
     */
    public static SignUpFlowManager getInstance() {
        if(instance == null) {
            instance = new SignUpFlowManager();
            MyApplication.getInstance().addObject(instance);
        }
        return instance;
    }

    public static void clearInstance() {
        if(instance != null) {
            MyApplication.getInstance().removeObject(instance);
            instance = null;
        }
    }

    /**
     * The Facebook-connect steps return no fragment: they record the connect step as the flow
     * type, switch the track to "Profile Setup" and target ProfileSetupActivity. An empty step
     * targets getLaunchClass(). An unrecognised step returns null and leaves targetClass
     * unchanged.
     */
    public TrackedBaseFragment nextFragment() {
        String currentStep = getCurrentStep();
        TrackedBaseFragment nextFragment = null;

        if(!TextUtils.isEmpty(currentStep)) {
            if("Sign up".equalsIgnoreCase(currentStep)) {
                nextFragment = signUpFragment();
            } else if("Log in".equalsIgnoreCase(currentStep)) {
                nextFragment = logInFragment();
            } else if("Profile Setup".equalsIgnoreCase(currentStep)) {
                nextFragment = profileSetupFragment();
            } else if("signUpWith.fbConnect".equalsIgnoreCase(currentStep) || "loginWith.fbConnect".equalsIgnoreCase(currentStep)) {
                setFlowType(currentStep);
                setCurrentStep("Profile Setup");
                setTargetClass(ProfileSetupActivity.class);
            }
        } else {
            setTargetClass(getLaunchClass());
        }
        return nextFragment;
    }

    /**
     * Walks a fixed chain keyed on the last reported screen: none → interests → channels →
     * login/signup choice → login → OTP, and after OTP it calls navigateDefault. For example, a
     * flowType equal to the channel-selection screen name yields LoginSignupFragment. A flowType
     * outside the chain yields null.
     */
    private TrackedBaseFragment signUpFragment() {
        TrackedBaseFragment nextFragment = null;
        if(TextUtils.isEmpty(getFlowType())){
            nextFragment = new InterestSelectionFragment();
        } else {
            if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(InterestSelectionFragment.class.getSimpleName()))) {
                nextFragment = new ChannelSelectionFragment();
            } else if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(ChannelSelectionFragment.class.getSimpleName()))) {
                nextFragment = new LoginSignupFragment();
            } else if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(LoginSignupFragment.class.getSimpleName()))) {
                nextFragment = new LoginFragment();
            } else if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(LoginFragment.class.getSimpleName()))) {
                try {
                    nextFragment = OtpFragment.newInstance(signupData.getString("country_code"), signupData.getString("phone_no"), signupData.getInt("dialing_code"), signupData.getBoolean("is_fb_signup"));
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(OtpFragment.class.getSimpleName()))) {
                navigateDefault();
            }
        }
        return nextFragment;
    }

    /**
     * Same chain as sign-up without the interest and channel screens: none → login/signup choice →
     * login → OTP → navigateDefault.
     */
    private TrackedBaseFragment logInFragment() {
        TrackedBaseFragment nextFragment = null;
        if(TextUtils.isEmpty(getFlowType())){
            nextFragment = new LoginSignupFragment();
        } else {
            if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(LoginSignupFragment.class.getSimpleName())))  {
                nextFragment = new LoginFragment();
            } else if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(LoginFragment.class.getSimpleName())))  {
                try {
                    nextFragment = OtpFragment.newInstance(signupData.getString("country_code"), signupData.getString("phone_no"), signupData.getInt("dialing_code"), signupData.getBoolean("is_fb_signup"));
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else if(getFlowType().equalsIgnoreCase(ScreenNames.getScreenName(OtpFragment.class.getSimpleName()))) {
                navigateDefault();
            }
        }
        return nextFragment;
    }

    /**
     * The Facebook profile screen comes first, but only before any screen has been reported. An
     * empty stored user_name then forces UpdateProfileFragment. Otherwise, pending data is sent
     * when its step is no longer pending and it is non-empty; for example, interests completed
     * with 3 tags triggers an update. A step the server never enabled is also not pending. After
     * that, the remaining pending steps are offered in order: interests, channels, contacts, then
     * navigateDefault.
     */
    private TrackedBaseFragment profileSetupFragment() {
        TrackedBaseFragment nextFragment = null;

        if(TextUtils.isEmpty(getFlowType()) && isStepPending(ScreenNames.getScreenName(GetFacebookProfileFragment.class.getSimpleName()))) {
            nextFragment = GetFacebookProfileFragment.newInstance();
        } else if(TextUtils.isEmpty(AppGlobals.preferences.getString("user_name", ""))) {
            nextFragment = new UpdateProfileFragment();
        } else {
            if((!isStepPending(ScreenNames.getScreenName(InterestSelectionFragment.class.getSimpleName())) && (tags.length() > 0 || currentLocation != null))
                    || (!isStepPending(ScreenNames.getScreenName(ChannelSelectionFragment.class.getSimpleName())) && conversationIds.length() > 0)) {
                // The request key comes from the singleton, and a successful response clears the
                // sent data through onUpdateProfileResponse, so the next pass does not resend it.
                apiRequester.updateProfile("", currentLocation, tags, conversationIds, null, null, getInstance().prefixedKey("updateProfile"));
            }

            if(isStepPending(ScreenNames.getScreenName(InterestSelectionFragment.class.getSimpleName()))) {
                nextFragment = new InterestSelectionFragment();
            } else if(isStepPending(ScreenNames.getScreenName(ChannelSelectionFragment.class.getSimpleName()))) {
                nextFragment = new ChannelSelectionFragment();
            } else if(isStepPending(ScreenNames.getScreenName(ImportContactsFragment.class.getSimpleName()))) {
                nextFragment = new ImportContactsFragment();
            } else {
                navigateDefault();
            }
        }

        return nextFragment;
    }

    /**
     * Example: enabled true with no completed entry gives pending. A key missing from enabledSteps
     * gives false, so steps the server never turned on are skipped.
     */
    private boolean isStepPending(String key){
        if((!completedSteps.optBoolean(key, false)) && (enabledSteps.optBoolean(key, false))) {
            return true;
        }
        return false;
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(Intent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * Checks run in order. Without a Facebook connection, the first arrival switches to the
     * Profile Setup track. After that, getPendingIntent must be non-null, because its share_intent
     * extra chooses ShareActivity. Otherwise pending suggestions choose SuggestionsActivity, and
     * MainActivity is the fallback.
     */
    private void navigateDefault() {
        String currentStep = getCurrentStep();
        if (!UserPreferences.getInstance().isFbConnected() && !"Profile Setup".equalsIgnoreCase(currentStep)) {
            setCurrentStep("Profile Setup");
            setTargetClass(ProfileSetupActivity.class);
        }  else if (getPendingIntent().getBooleanExtra("share_intent", false)) {
            setTargetClass(ShareActivity.class);
        } else if(isStepPending(SuggestionsActivity.class.getName())){
            setTargetClass(SuggestionsActivity.class);
        } else {
            setTargetClass(MainActivity.class);
        }
    }

    /**
     * A signed-in user goes to the soft-logged-out screen or to the main screen. With no user, a
     * stored but empty user_name means profile setup is unfinished; if user_name was never stored,
     * the intro story is shown.
     */
    public Class getLaunchClass(){
        if (UserPreferences.getInstance().isSoftLoggedOut() && (AppGlobals.currentUser != null)) {
            return SoftLoggedOutActivity.class;
        } else if (AppGlobals.currentUser != null) {
            return MainActivity.class;
        }  else if(AppGlobals.preferences.contains("user_name") && TextUtils.isEmpty(AppGlobals.preferences.getString("user_name", ""))) {
            return ProfileSetupActivity.class;
        } else {
            return StartStoryActivity.class;
        }
    }

    /**
     * Each flag becomes true only when the server value is exactly 1; a missing key counts as 0,
     * which is false. Repeated calls overwrite the earlier values for these keys.
     */
    public void applyServerFlags(JSONObject self) {
        try {
            enabledSteps.put(ScreenNames.getScreenName(GetFacebookProfileFragment.class.getSimpleName()), (self.optInt("show_fb_connect", 0) == 1));
            enabledSteps.put(ScreenNames.getScreenName(UpdateProfileFragment.class.getSimpleName()), (self.optInt("show_about", 0) == 1));
            enabledSteps.put(ScreenNames.getScreenName(InterestSelectionFragment.class.getSimpleName()), (self.optInt("show_tag_selection", 0) == 1));
            enabledSteps.put(ScreenNames.getScreenName(ChannelSelectionFragment.class.getSimpleName()), (self.optInt("show_conversation_selection", 0) == 1));
            enabledSteps.put(ScreenNames.getScreenName(ImportContactsFragment.class.getSimpleName()), (self.optInt("show_contact_sync", 0) == 1));
            enabledSteps.put(SuggestionsActivity.class.getName(), (self.optInt("show_followee_suggestion", 0) == 1));
            enabledSteps.put("update_profile_request", (self.optInt("post_fb_connect_update_profile", 0) == 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putStepCompleted(String key, boolean state) {
        if(!TextUtils.isEmpty(key)) {
            try {
                completedSteps.put(key, state);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives 1 for a completed step and 0 for one that is unknown or marked false.
     */
    public int getStepFlagValue(String key) {
        if((completedSteps.optBoolean(key, false)) ) {
            return 1;
        }
        return 0;
    }

    public static boolean isInitialized() {
        if(instance != null) {
            return true;
        }
        return false;
    }

    /**
     * Only a reported success clears the tags, location and conversation ids; on failure they are
     * kept for a later attempt.
     */
    @Override
    public void onUpdateProfileResponse(JSONObject json) {
        if(json.optBoolean("success", false)) {
            resetSession(true, true);
        }
    }

    /**
     * Unlike the other flags, this defaults to true when applyServerFlags has not stored the key.
     */
    public boolean shouldUpdateProfile() {
        return enabledSteps.optBoolean("update_profile_request", true);
    }

    public void resetSession(boolean includeTagsAndLocation, boolean includeConversation) {
        if(includeTagsAndLocation) {
            setTags(null);
            setCurrentLocation(null);
        }

        if(includeConversation) {
            setConversationIds(null);
        }
    }

    /**
     * Example: "updateProfile" becomes "signUp.updateProfile" until sign-up is complete, and
     * "login.updateProfile" afterwards.
     */
    public String prefixedKey(String baseIdentifier) {
        StringBuilder sb = new StringBuilder();
        if(UserPreferences.getInstance().isSignUpFlowComplete()) {
            sb.append("").append("login.");
        } else {
            sb.append("").append("signUp.");
        }
        sb.append(baseIdentifier);

        return sb.toString();
    }

    /**
     * Adds only the parts that are non-empty, so an untouched session yields an empty object.
     */
    public JSONObject buildProfileJson() {
        JSONObject profile = new JSONObject();
        try {
            if(getConversationIds().length() > 0) {
                profile.put("join_conversation_ids", getConversationIds());
            }
            if(getTags().length() > 0) {
                profile.put("tags", getTags());
            }
            if(getCurrentLocation() != null) {
                profile.put("current_city", getCurrentLocation().getJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profile;
    }

    /**
     * enabledSteps is left as is, so every enabled step becomes pending again.
     */
    public void clearCompletedSteps() {
        this.completedSteps = new JSONObject();
    }
}
