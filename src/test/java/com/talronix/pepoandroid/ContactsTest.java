package com.talronix.pepoandroid;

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

/** Part A11: find and invite friends (followers, following, suggestions; address book; Facebook), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ContactsTest {
    private static final String BOB = "15550002222", CAT = "15550003333";
    private AppServer server;
    private AppDriver app;

    @Before public void start() {
        server = AppServer.start();
        app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
    }

    @After public void stop() { server.stop(); }

    private long userId(String name) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (String id : users.keySet()) if (users.getJSONObject(id).getString("name").equals(name)) return Long.parseLong(id);
        throw new AssertionError("no user " + name);
    }

    /** From Home's add-people button (My Friends): Bob, who follows Ann, is among her followers; Cat is among the suggestions. */
    @Test
    public void followersAndSuggestions() throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        server.api(BOB, "POST", "user/" + userId("Ann Lee") + "/follow", "{}");
        server.api(CAT, "POST", "user/update-profile", "{\"full_name\":\"Cat Reed\"}");
        app.click("addPeopleComponent").click("followers_tab_tv");
        app.await("Bob Ray", 5000);
        app.click("suggestions_tab_tv");
        app.await("Cat Reed", 5000);
    }
}
