package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;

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

/** Part A4: channel creation, channel details and settings, members, invites (each job from the app's start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ChannelTest {
    private static final String BOB = "15550002222";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Ann signs up; Bob (another user) follows her, so he is among those she can invite. */
    private AppDriver annWithFollowerBob() {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        server.api(BOB, "POST", "user/" + userId("Ann Lee") + "/follow", "{}");
        return app;
    }

    private long userId(String name) {
        try {
            JSONObject users = server.state().getJSONObject("users");
            for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
                String id = it.next();
                if (users.getJSONObject(id).getString("name").equals(name)) return Long.parseLong(id);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no user " + name);
    }

    static void dump(android.view.View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " a=" + v.getAlpha()+ " tx=" + v.getTranslationX() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void createChannel() throws Exception {
        AppDriver app = annWithFollowerBob();
        app.click("add_view").click("create_a_channel");
        app.type("chat_title_edit", "Jazz nights").type("chat_description_edit", "Live jazz talk");
        app.click("invite_view");
        app.report(new File("target-channel/c1.png"));
        System.out.println("DBG3 " + com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter.getInstance().getUserData(3).getFullName() + " / " + com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter.getInstance().getUserData(3).getUserId()
            + " DBG1 " + com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter.getInstance().getUserData(1).getFullName());
        android.widget.ListAdapter la = ((android.widget.ListView) app.view("invitees_list")).getAdapter();
        System.out.println("DBGLIST " + la.getCount() + " " + (la.getCount() > 0 ? la.getItem(0) : null) + " me=" + com.talronix.pepoandroid.helpers.AppGlobals.currentUser.getUserId());
        System.out.println("DBGAPI " + server.api("12015550123", "GET", "conversation/invite/invitee-list?visibility=publicly&page=1", null));
        app.click("Bob Ray").click("done");
        app.report(new File("target-channel/c1b.png"));
        app.click("next_page");
        app.report(new File("target-channel/c2.png"));
        app.click("start_live_chat_button");
        app.await(ChatActivity.class, 5000);
        System.out.println(server.state().getJSONObject("convs"));
    }
}
