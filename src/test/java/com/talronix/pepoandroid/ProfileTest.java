package com.talronix.pepoandroid;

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
}
