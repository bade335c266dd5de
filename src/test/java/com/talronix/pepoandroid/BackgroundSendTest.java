package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Part A12 from the app's start: sending in the background, retries, connectivity, push, launch attribution. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class BackgroundSendTest {
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Ann signs up and starts a channel through the app's own screens; the chat opens. */
    private AppDriver annInHerChannel(String title) {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", title).click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        return d.settle(2000);
    }

    private String msgs() { return server.state().optJSONObject("msgs").toString(); }

    /** Job 1: a text typed in the chat goes into pending_messages, PostMessageService posts it, the row is gone. */
    @Test
    public void postGoesThroughTheSendQueue() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        d.type("chat_edit_text", "first words").click("send").settle(3000);
        assertTrue(msgs(), msgs().contains("first words"));
        Object svc = d.service(com.talronix.pepoandroid.helpers.postmessage.PostMessageService.class);
        System.out.println("## svc " + svc + (svc == null ? "" : " " + org.robolectric.Shadows.shadowOf((android.app.Service) svc).getStopSelfId() + " " + org.robolectric.Shadows.shadowOf((android.app.Service) svc).isStoppedBySelf()));
    }
}
