/*
 * Drives the app's notification screen end to end under Robolectric against a local test server.
 * Before each test a fresh server starts and Ann signs up by phone, and the server stops
 * afterwards. Helpers read the server's state as JSON or send API requests in a user's name, so
 * Bob's activity is on the server before the app looks at it.
 */
package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** The notification centre, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class NotificationsTest {
    /**
     * Phone numbers name the acting user in server.api; Ann's is the number she signs up with,
     * preceded by 1.
     */
    private static final String ANN = "12015550123", BOB = "15550002222";
    private AppServer server;
    private AppDriver app;

    @Before public void start() {
        server = AppServer.start();
        app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
    }

    @After public void stop() { server.stop(); }

    private static JSONObject data(String answer) throws Exception { return new JSONObject(answer).getJSONObject("data"); }

    /**
     * Scans the users in the server's state for an exact name match and returns that entry's key
     * as the id, failing the test if none matches; with duplicate names, whichever is met first
     * wins.
     */
    private long userId(String name) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (String id : users.keySet()) if (users.getJSONObject(id).getString("name").equals(name)) return Long.parseLong(id);
        throw new AssertionError("no user " + name);
    }

    /**
     * Starts a public conversation as that phone's user and returns the id the server assigns; the
     * title is pasted into the JSON as is, so it must hold no quotes.
     */
    private long channel(String phone, String title) throws Exception {
        return data(server.api(phone, "POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\",\"visibility\":\"publicly\"}}"))
                .getJSONObject("conversation").getLong("id");
    }

    /** Bob reacts to Ann's post, invites her to his channel and follows her: her list shows all three, the filter keeps invites, a tap opens the channel and marks it read. */
    @Test
    public void notificationCentreListsFiltersAndOpens() throws Exception {
        long jazz = channel(ANN, "Jazz Club");
        // The id of Ann's own post, which Bob's reaction needs.
        long mid = data(server.api(ANN, "POST", "conversation/" + jazz + "/post-message", "{\"content\":{\"text\":\"Hello jazz\"},\"device_message_id\":\"1\"}"))
                .getJSONArray("messages").getJSONObject(0).getLong("id");
        // Bob's name is set first so the notification texts read "Bob Ray".
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        server.api(BOB, "POST", "conversation/" + jazz + "/join", "{}");
        server.api(BOB, "POST", "message/" + mid + "/post-reaction", "{\"display_text\":\"wow\"}");
        long hikes = channel(BOB, "Bob Hikes");
        // The invite is addressed to Ann's server id, found by her name.
        server.api(BOB, "POST", "conversation/invite/send-as-invitee", "{\"conversation_id\":" + hikes + ",\"invitee_id\":" + userId("Ann Lee") + "}");
        server.api(BOB, "POST", "user/" + userId("Ann Lee") + "/follow", "{}");

        app.click("notification_view");
        app.await(NotificationActivity.class, 5000);
        app.await("Bob Ray reacted to your post", 5000);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("Bob Ray invited you to Bob Hikes", "Bob Ray started following you")));
        assertNull(app.find("3 new notifications"));
        // The settings action opens the filter, where Invites hides the other kinds.
        app.click("app_bar_settings").click("Invites");
        assertNull(app.texts().toString(), app.find("Bob Ray reacted to your post"));
        app.click("Bob Ray invited you to Bob Hikes");
        // The tap must open the chat for Bob's channel, which arrives as the intent's
        // conversation_id extra.
        assertEquals(hikes, app.await(ChatActivity.class, 5000).getIntent().getLongExtra("conversation_id", 0));
        // Lets the mark-read request reach the server before its state is read.
        app.settle();
        JSONObject notifs = server.state().getJSONObject("notifs");
        // Each notification must be read exactly when its kind is invites, so the reaction and
        // follow stay unread.
        for (String id : notifs.keySet()) // markNotificationFeedRead went to the server for the tapped one only
            assertEquals(notifs.getJSONObject(id).toString(), notifs.getJSONObject(id).getString("kind").equals("invites"), notifs.getJSONObject(id).getBoolean("read"));
    }
}
