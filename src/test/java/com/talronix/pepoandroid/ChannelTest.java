package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ChannelTest {
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    @Test
    public void createChannel() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("add_view").click("create_a_channel");
        app.report(new File("target-channel/c1.png"));
        app.type("chat_title_edit", "Jazz nights").type("chat_description_edit", "Live jazz talk").click("next_page");
        app.report(new File("target-channel/c2.png"));
        app.click("start_live_chat_button");
        app.report(new File("target-channel/c3.png"));
        System.out.println(server.state().getJSONObject("convs"));
    }
}
