package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import java.io.File;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Part A2 (home): the home feed, my posts, feed card actions, the "+" menu, channel lists, deep links; from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class HomeTest {
    static final String ME = "12015550123", BOB = "15550002222";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Bob's public channel with one post; returns the channel id. */
    private long bobPosts(String title, String text) throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        long cid = data(server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\",\"visibility\":\"publicly\"}}"))
                .getJSONObject("conversation").getLong("id");
        post(cid, text);
        return cid;
    }

    private void post(long cid, String text) {
        server.api(BOB, "POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"" + text + "\"},\"device_message_id\":\"" + text.hashCode() + "\"}");
    }

    private static JSONObject data(String answer) throws Exception { return new JSONObject(answer).getJSONObject("data"); }

    private AppDriver signedUp() {
        return AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
    }

    @Test
    public void homeFeedShowsFollowedPostsAndNewPostsBar() throws Exception {
        long cid = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        server.api(ME, "POST", "conversation/" + cid + "/join", "{}");
        app.settle();
        System.out.println(app.texts());
        app.screenshot(new File("target-home/feed.png"));
    }
}
