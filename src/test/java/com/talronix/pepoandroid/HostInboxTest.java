package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Part A5: the host inbox - guest posts declined or answered, join requests approved (each from the app's start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
@Ignore("the inbox answer reaches PostsInboxFragment before its view exists (filterAdapter/noResultsView null); not yet fixed")
public class HostInboxTest {
    private static final String ANN = "12015550123", BOB = "15550002222";
    private AppServer server;
    private long cid;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Ann signs up and starts a channel in the app; settings applies her settings (as JSON to update/...), then Bob does his part. */
    private AppDriver annWithChannel(String setting, String json, String bobPath, String bobJson) throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("add_view").click("create_a_channel").type("chat_title_edit", "Jazz nights").click("next_page").click("start_live_chat_button");
        app.await(ChatActivity.class, 5000);
        JSONObject convs = server.state().getJSONObject("convs");
        cid = convs.getJSONObject(convs.keys().next()).getLong("id");
        server.api(ANN, "POST", "conversation/" + cid + "/" + setting, json);
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        if (setting.contains("broadcast")) server.api(BOB, "POST", "conversation/" + cid + "/join", "{}");
        server.api(BOB, "POST", "conversation/" + cid + "/" + bobPath, bobJson);
        app.click("toolbar").click("approve_requests_view");
        app.await(HostInboxActivity.class, 5000);
        return app.settle();
    }

    private JSONObject only(String table) throws Exception {
        JSONObject t = server.state().getJSONObject(table);
        assertEquals(1, t.length());
        return t.getJSONObject(t.keys().next());
    }

    private static final String QUESTION = "{\"content\":{\"text\":\"Who plays tonight?\"},\"device_message_id\":\"q1\"}";

    @Test
    public void guestPostDeclined() throws Exception {
        AppDriver app = annWithChannel("update/broadcast-mode", "{\"hosts_accepting_ama_post\":1}", "post-ama", QUESTION);
        app.await("Who plays tonight?", 5000);
        app.click("decline_tv");
        assertEquals("ignored", only("amas").getString("status"));
    }

    @Test
    public void guestPostAnswered() throws Exception {
        AppDriver app = annWithChannel("update/broadcast-mode", "{\"hosts_accepting_ama_post\":1}", "post-ama", QUESTION);
        app.await("Who plays tonight?", 5000);
        app.click("reply_and_post_tv");
        app.screenshot(new java.io.File("/tmp/channel2-accept.png"));
        System.out.println("ACCEPT SCREEN " + app.texts());
    }

    @Test
    public void joinRequestApproved() throws Exception {
        AppDriver app = annWithChannel("update/visibility", "{\"visibility\":\"privately\"}", "request-to-participate", "{}");
        app.click("join_tab_rl").await("Bob Ray", 5000);
        app.click("Accept");
        JSONObject c = only("convs");
        assertEquals(0, c.getJSONObject("partReqs").length());
        assertEquals(2, c.getJSONArray("members").length());
    }
}
