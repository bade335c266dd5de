package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;
import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Onboarding and sign-in, each job from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class OnboardingTest {
    static final String BOB = "12015550199";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() {
        server.stop();
        LoginManager.loginToken = null; // the Facebook stand-in cancels again
        AccessToken.setCurrentAccessToken(null);
    }

    /** The server's user with this name (its Store as JSON), or null. */
    private JSONObject user(String name) throws Exception { return userWith("name", name); }

    /** The server's user whose field (as the Store names it) holds this value, or null. */
    private JSONObject userWith(String field, String value) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (String id : (Iterable<String>) users::keys) if (users.getJSONObject(id).optString(field).equals(value)) return users.getJSONObject(id);
        return null;
    }

    @Test
    public void introStoryPagesThenSignUpOrLogIn() {
        AppDriver app = AppDriver.start(server);
        ViewPager pager = (ViewPager) app.await(StartStoryActivity.class, 5_000).findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        app.settle();
        app.click("signup_btn").await("add_tags_edit", 5_000); // sign-up starts with the interests
        app.back().await(StartStoryActivity.class, 5_000);
        app.click("login_btn").await("mobile_tv", 5_000); // log-in starts with Facebook-or-phone
    }

    @Test
    public void signUpByPhoneRefusesAWrongOtpThenLandsHome() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "OtpFragment");
        app.await("otp", 5_000);
        String otp = server.otpFor("2015550123");
        app.type("otp", otp.equals("0000") ? "1111" : "0000");
        assertTrue(app.texts().toString(), app.texts().contains("The code you entered is incorrect"));
        assertNull(app.click("OK").dialog()); // the dialog's labelled button closes it
        app.signUpByPhone("2015550123", "Ann Lee", "GetFacebookProfileFragment"); // the profile set-up offers Facebook first (no Facebook link yet)
        app.signUpByPhone("2015550123", "Ann Lee");
        assertEquals("Ann Lee", AppGlobals.currentUser.getFullName());
        assertTrue(user("Ann Lee") != null);
        assertNull(app.back().current()); // the back key on the home screen leaves the app: no sign-up screen comes back
    }

    /** A dialling code typed into the country field, no country picked: next sends nothing; the country then picked, next goes on. */
    @Test
    public void countryTypedNotPickedThenPickedSignsUp() {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "LoginFragment");
        app.type("code", "+1").type("phone", "2015550123").click("done");
        app.click("code").type("search_txt", "United States").click("United States");
        app.signUpByPhone("2015550123", "Ann Lee", "OtpFragment");
    }

    /** The phone turned on the code screen (the screen is made again): the code still goes with the number it was sent to. */
    @Test
    public void signUpByPhoneTurnedOnTheCodeScreen() {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "OtpFragment");
        app.await("otp", 5_000);
        app.current().recreate();
        app.settle().signUpByPhone("2015550123", "Ann Lee");
        assertEquals("Ann Lee", AppGlobals.currentUser.getFullName());
    }

    /** Turning the phone during the profile set-up keeps its step: the sign-up goes on to the home screen. */
    @Test
    public void profileSetupKeptWhenThePhoneTurns() {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "UpdateProfileFragment");
        app.current().recreate(); // the phone turned: the screen is made again from its saved state
        app.settle().signUpByPhone("2015550123", "Ann Lee");
        assertEquals("Ann Lee", AppGlobals.currentUser.getFullName());
    }

    @Test
    public void logInByPhoneAsExistingUser() {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        AppDriver app = AppDriver.start(server).click("login_btn").signUpByPhone("2015550199", "-");
        assertEquals(MainActivity.class, app.current().getClass());
        assertEquals("Bob Ray", AppGlobals.currentUser.getFullName());
    }

    /** Log-in: the number sent, back before the server answers, then the request fails: the app stays on the Facebook-or-phone choice. */
    @Test
    public void backWhileLogInIsPendingThenItFails() throws Exception {
        AppDriver app = AppDriver.start(server);
        app.await(StartStoryActivity.class, 5_000);
        app.click("login_btn").signUpByPhone("2015550199", "-", "LoginFragment");
        app.click("code").type("search_txt", "United States").click("United States").type("phone", "2015550199");
        String base = System.getProperty("api.base");
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // takes the request and never answers
            System.setProperty("api.base", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            app.click("done");
            System.setProperty("api.base", base);
            app.back();
        } // closed: the pending request fails
        app.settle(2000).await("mobile_tv", 5_000);
    }

    @Test
    public void facebookSignInCancelledStaysOnTheChoice() {
        AppDriver app = AppDriver.start(server).click("login_btn").click("fb_connect_tv");
        assertNull(app.dialog());
        app.click("mobile_tv").await("phone", 5_000); // the phone way still leads on
    }

    /** Sign up with Facebook (the stand-in's login answers with a token), then log in again with it: the same user. */
    @Test
    public void facebookSignUpThenLogInAgainIsTheSameUser() throws Exception {
        LoginManager.loginToken = "fb-token-ann";
        AppDriver app = AppDriver.start(server).signUpByPhone("-", "-", "LoginSignupFragment");
        app.click("fb_connect_tv").await(ProfileSetupActivity.class, 5_000);
        long id = userWith("fbToken", "fb-token-ann").getLong("id");
        app.signUpByPhone("-", "Ann Lee");
        app.click("profile_view").click("settings").click("logout_container").await(SoftLoggedOutActivity.class, 5_000);
        app.click("logout_button").await(StartStoryActivity.class, 5_000);
        app.click("login_btn").click("fb_connect_tv").await(MainActivity.class, 5_000);
        assertEquals(id, AppGlobals.currentUser.getUserId());
        assertEquals(id, user("Ann Lee").getLong("id")); // the name set up after the Facebook sign-up is on that user
        assertTrue(user("Ann Lee").getJSONArray("tagIds").length() > 0); // ... and the tags chosen at its start
    }

    /** Settings: connect Facebook, then disconnect it; the server's user follows. */
    @Test
    public void facebookConnectThenDisconnectInSettings() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        LoginManager.loginToken = "fb-token-ann";
        app.click("profile_view").click("settings").click("facebook_container").click("fb_connect").settle();
        assertEquals("fb-token-ann", user("Ann Lee").getString("fbToken"));
        assertTrue(app.view("disconnect_fb").isShown());
        app.click("disconnect_fb");
        app.click("Disconnect").settle();
        assertEquals("", user("Ann Lee").getString("fbToken"));
        assertTrue(app.view("fb_connect").isShown());
        assertTrue(app.back().texts().toString(), !app.texts().contains("Verified")); // the verified state went with the connection
        app.click("verify_status_container").await("fb_login_button", 5_000); // ... and its row offers verifying again
    }

    /** Settings: verify with Facebook; the login connects the account on the server and the screen turns to verified. */
    @Test
    public void verifyWithFacebookInSettings() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        LoginManager.loginToken = "fb-token-ann";
        app.click("profile_view").click("settings").click("verify_status_container").click("fb_login_button").settle();
        assertEquals("fb-token-ann", user("Ann Lee").getString("fbToken"));
        assertTrue(app.view("account_is_verified").isShown());
        assertTrue(app.back().texts().toString(), app.texts().contains("Verified")); // the settings' verify status
    }

    @Test
    public void profileSetupThenFollowSuggestedPeople() throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "FriendsRecommendationsFragment");
        app.await("Bob Ray", 5_000);
        app.click("Follow").click("done").await(MainActivity.class, 5_000);
        long bob = user("Bob Ray").getLong("id");
        assertTrue(user("Ann Lee").getJSONArray("followees").toString().matches(".*\\b" + bob + "\\b.*"));
    }

    @Test
    public void softLogOutThenSignInAgainOrLogOut() {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("profile_view").click("settings").click("logout_container").await(SoftLoggedOutActivity.class, 5_000);
        app.click("login_btn").await(MainActivity.class, 5_000);
        app.click("profile_view").click("settings").click("logout_container").await(SoftLoggedOutActivity.class, 5_000);
        app.click("logout_button").await(StartStoryActivity.class, 5_000);
        assertNull(AppGlobals.currentUser);
        app.click("signup_btn").click("done"); // a new sign-up after a log-in (and its config) still asks for a tag
        assertTrue(app.texts().toString(), app.texts().contains("Please select at least 1 interest tag to continue."));
    }
}
