package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Part A6 from the app's start: composing posts, message detail, replies, reactions, notify. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class MessageTest {
    private static final String ANN = "2015550123";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    private AppDriver signUp() {
        AppDriver app = AppDriver.start(server);
        return app.signUpByPhone(ANN, "Ann Lee");
    }

    /** Ann (the app's user) starts a public channel through the API; its id. */
    private long channel(String title) throws Exception {
        return data(server.api("1" + ANN, "POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\"}}")).getJSONObject("conversation").getLong("id");
    }

    private static JSONObject data(String answer) throws Exception {
        JSONObject o = new JSONObject(answer);
        assertTrue(answer, o.getBoolean("success"));
        return o.getJSONObject("data");
    }

    /** Job 1: "+" -> Share a story, text with a tag, Next, "Post in" -> the channel, Post: home again, the post on the server. */
    @Test
    public void shareAStory() throws Exception {
        AppDriver app = signUp();
        long cid = channel("Hikers");
        app.click("add_view").click("share_a_story").type("edit_text", "A walk up the hill today #hiking").click("next_page");
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("hiking "))); // the tag suggested by suggest-tags
        app.click("post_in_channel_tv").click("Hikers");
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("Hikers "))); // "Post in" shows the chosen channel
        app.click("post").settle(3000);
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(server.state().getJSONObject("msgs").toString(), server.state().getJSONObject("msgs").toString().contains("A walk up the hill today"));
    }
}
