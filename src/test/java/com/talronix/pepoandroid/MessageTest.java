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

    private static final String BOB = "12015550124";

    /** Bob starts a public channel, Ann (the app's user) joins it, Bob posts text there: {channel id, message id}. */
    private long[] bobPosts(String title, String text) throws Exception {
        long cid = data(server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\"}}")).getJSONObject("conversation").getLong("id");
        data(server.api("1" + ANN, "POST", "conversation/" + cid + "/join", "{}"));
        String body = "{\"content_type\":\"text\",\"sub_kind\":\"post\",\"device_message_id\":\"d1\",\"content\":{\"text\":\"" + text + "\"}}";
        return new long[] {cid, data(server.api(BOB, "POST", "conversation/" + cid + "/post-message", body)).getJSONArray("messages").getJSONObject(0).getLong("id")};
    }

    /** Job 1, rules: a question shorter than ama_post_min_char (5) keeps Next off and shows "min 5"; a longer one posts as a question. */
    @Test
    public void askAQuestion() throws Exception {
        AppDriver app = signUp();
        channel("Hikers");
        app.click("add_view").click("ask_a_question").type("edit_text", "Hi?");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("5")));
        assertTrue(!app.view("next_page").isEnabled());
        app.type("edit_text", "Which trail is best in May?");
        assertTrue(app.view("next_page").isEnabled());
        app.click("next_page").click("post_in_channel_tv").click("Hikers").click("post").settle(3000);
        assertEquals(MainActivity.class, app.current().getClass());
        String msgs = server.state().getJSONObject("msgs").toString();
        assertTrue(msgs, msgs.contains("Which trail is best in May?") && msgs.contains("question"));
    }

    /** Jobs 4, 5: Bob's post in the feed, "Reply" opens its detail screen; the reply box opens the replies page, a typed reply posts. */
    @Test
    public void messageDetailAndReply() throws Exception {
        AppDriver app = signUp();
        bobPosts("Lakes", "Sunrise over the lake");
        app.launch();
        app.await("Sunrise over the lake", 10_000);
        app.click("add_reply_ll").await(MessageDetailActivity.class, 5_000);
        app.click("type_reply_ll").type("reply_edit_text", "Lovely colours").click("send_button").settle(3000);
        assertTrue(server.state().getJSONObject("msgs").toString().contains("Lovely colours"));
    }

    /** Job 3: another app sends text/plain to the launcher: the composer opens with the text; posted to a channel. */
    @Test
    public void shareInFromAnotherApp() throws Exception {
        AppDriver app = signUp();
        channel("Hikers");
        org.robolectric.Shadows.shadowOf(app.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT, "Look at this trail map").setClass(app.app(), InitActivity.class);
        app.open(send).await(MessageCreationActivity.class, 5_000);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Look at this trail map")));
    }
}
