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

/** Part A9: profiles and account settings, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ProfileTest {
    private static final String BOB = "15550002222";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** The server's user with this name. */
    private JSONObject user(String name) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            if (u.getString("name").equals(name)) return u;
        }
        throw new AssertionError("no user " + name);
    }

    @Test
    public void explore() throws Exception {
        AppDriver app = AppDriver.start(server);
        try { app.signUpByPhone("2015550123", "Ann Lee"); } catch (Throwable t) { System.out.println("SIGNUP " + t); try { app.launch(); } catch (Throwable t2) { System.out.println("LAUNCH " + t2); } }
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Stone\",\"bio\":\"Hiker\"}");
        server.api(BOB, "POST", "user/" + user("Ann Lee").getLong("id") + "/follow", "{}");
        try { app.click("profile_view"); } catch (Throwable t) { t.printStackTrace(System.out); for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) { java.lang.reflect.Field fr = f.getClass().getDeclaredField("rootView"); fr.setAccessible(true); android.view.View rv = (android.view.View) fr.get(f); System.out.println("DBG " + f + " back=" + rv.findViewById(com.talronix.production.R.id.back) + " more=" + rv.findViewById(com.talronix.production.R.id.more_options)); System.out.println("DBG texts " + com.talronix.pepoandroid.start.Screen.texts(rv)); } if (true) return;
            app.current().startActivity(new android.content.Intent(app.current(), MyUserProfileActivity.class).putExtra("user_id", (int) user("Ann Lee").getLong("id")).putExtra("clicked_icon", 4)); app.settle(); }
        app.report(new File("/tmp/a9/profile.png"));
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) app.view("view_pager");
        System.out.println("DBG vp token=" + vp.getWindowToken() + " count=" + vp.getAdapter().getCount() + " children=" + vp.getChildCount() + " attached=" + vp.isAttachedToWindow());
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) System.out.println("DBG child " + f.getChildFragmentManager().getFragments());
        app.click("followers_count");
        app.report(new File("/tmp/a9/followers.png"));
        app.click("Bob Stone");
        app.report(new File("/tmp/a9/bob.png"));
        System.out.println("DBG follow shown=" + app.view("follow").isShown() + " l=" + app.view("follow").hasOnClickListeners() + " texts=" + app.texts());
        app.click("follow");
        app.report(new File("/tmp/a9/bob2.png"));
        System.out.println("STATE " + user("Ann Lee"));
        System.out.println(AppDriver.errorLog());
    }
}
