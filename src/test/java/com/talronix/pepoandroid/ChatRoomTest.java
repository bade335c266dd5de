package com.talronix.pepoandroid;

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

/** Part A3, the chat room: each job from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ChatRoomTest {
    private static final String BOB = "12015550199";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Bob (another user) calls the API as the app would; the answer's data. */
    JSONObject bob(String method, String path, String json) throws Exception {
        JSONObject o = new JSONObject(server.api(BOB, method, path, json));
        if (!o.optBoolean("success")) throw new AssertionError(o.toString());
        return o.optJSONObject("data");
    }

    /** Ann signs up and starts a channel through the app's own screens; the chat opens. */
    private AppDriver annInHerChannel(String title) {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", title).click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        return d.settle(2000);
    }

    @Test
    public void readChannelAndSeeAnotherUsersPostLive() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        assertTrue(d.texts().toString(), d.texts().contains("Jazz Club"));
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        bob("POST", "conversation/" + cid + "/join", "{}");
        bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"hello from Bob\"},\"device_message_id\":\"b1\"}");
        d.settle(4000);
        d.report(new File("target-chat/live.png"));
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.contains("hello from Bob")));
    }
}
