package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Part A9: profiles and account settings, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ProfileTest {
    private static final String BOB = "15550002222";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** The server's id of the user with this name. */
    private long idOf(String name) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            if (u.getString("name").equals(name)) return u.getLong("id");
        }
        throw new AssertionError("no user " + name);
    }

    /** Job 1: my profile from the Profile tab, then a follower's profile from my followers list. */
    @Test
    public void viewsMyProfileAndAFollowersProfile() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Stone\",\"bio\":\"Hiker\"}");
        server.api(BOB, "POST", "user/" + idOf("Ann Lee") + "/follow", "{}");

        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.await("followers_count", 5_000);
        List<String> mine = app.texts();
        assertTrue(mine.toString(), mine.containsAll(List.of("Ann Lee", "1 followers", "0 following", "Edit profile")));
        assertFalse(mine.toString(), mine.contains("Follow") || mine.contains("Follows you"));

        app.click("followers_count").click("Bob Stone").await(UserProfileActivity.class, 5_000);
        app.await("Hiker", 5_000);
        List<String> his = app.texts();
        assertTrue(his.toString(), his.containsAll(List.of("Bob Stone", "Hiker", "0 followers", "1 following", "Follow")));
        assertFalse(his.toString(), his.contains("Edit profile"));
    }

    /** The server's user record with this name. */
    private JSONObject user(String name) throws Exception {
        return server.state().getJSONObject("users").getJSONObject(String.valueOf(idOf(name)));
    }

    /** Ann signed up, Bob follows her; Ann on Bob's profile, reached from her followers list. */
    private AppDriver annOnBobsProfile() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Stone\",\"bio\":\"Hiker\"}");
        server.api(BOB, "POST", "user/" + idOf("Ann Lee") + "/follow", "{}");
        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.await("followers_count", 5_000);
        app.click("followers_count").click("Bob Stone").await(UserProfileActivity.class, 5_000);
        app.await("Hiker", 5_000);
        return app;
    }

    /** Job 1: follow and unfollow a user who follows me; the counts and the server follow. */
    @Test
    public void followsAndUnfollowsAUser() throws Exception {
        AppDriver app = annOnBobsProfile();
        assertTrue(app.texts().toString(), app.texts().contains("Follows you"));
        app.click("follow").settle();
        assertEquals("[" + idOf("Bob Stone") + "]", user("Ann Lee").getJSONArray("followees").toString());
        app.click("friends").click("unfollow_action").settle();
        assertEquals("[]", user("Ann Lee").getJSONArray("followees").toString());
    }

    /** Ann signed up, on her profile's editor. */
    private AppDriver annEditingHerProfile() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.await("Edit profile", 5_000);
        app.click("Edit profile").await("editable_name", 5_000);
        return app;
    }

    /** Job 2: edit my name and bio; the server and my profile show them. */
    @Test
    public void editsMyProfile() throws Exception {
        AppDriver app = annEditingHerProfile();
        app.type("editable_name", "Ann Marie").type("editable_bio", "Painter").click("save");
        assertEquals("Painter", user("Ann Marie").getString("bio"));
        app.await("Painter", 5_000);
        assertTrue(app.texts().toString(), app.texts().contains("Ann Marie"));
    }

    /** The name rule (2 to 40 characters, from the server): a 1-letter name is not sent, a valid one is. */
    @Test
    public void nameMustPassTheServersRule() throws Exception {
        AppDriver app = annEditingHerProfile();
        app.type("editable_name", "A").click("save");
        assertEquals("Ann Lee", user("Ann Lee").getString("name"));
        app.click("Edit profile").await("editable_name", 5_000);
        app.type("editable_name", "Al").click("save");
        assertEquals("Al", user("Al").getString("name"));
    }

    /** Visibility: each choice is saved as the value the app sends (everyone, my_followees, none). */
    @Test
    public void visibilityChoicesAreSaved() throws Exception {
        AppDriver app = annEditingHerProfile();
        String[][] choices = {{"only_people_i_follow_btn", "my_followees"}, {"hide_for_everyone_btn", "none"}, {"everyone_btn", "everyone"}};
        for (String[] c : choices) {
            app.click(c[0]).click("save");
            assertEquals(c[0], c[1], user("Ann Lee").getString("fbVisibility"));
            app.click("Edit profile").await("editable_name", 5_000);
        }
    }

    /** Job 3: settings from my profile: email, a notification settings page, soft log-out. */
    @Test
    public void usesAccountSettings() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.click("settings").await(ProfileSettingsActivity.class, 5_000);
        app.await("email_container", 5_000);
        app.click("email_container").type("email_et", "ann@example.com").click("confirm_tv");
        assertEquals("ann@example.com", user("Ann Lee").getString("pendingEmail"));
        app.back().click("p_notifications_container").await("activity_main_webview", 5_000);
        app.back().click("logout_container").await(SoftLoggedOutActivity.class, 5_000);
        assertTrue(app.texts().toString(), app.texts().contains("Sign in as Ann Lee"));
    }
}
