package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Part A7, spotlights: each job from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class SpotlightTest {
    private static final String BOB = "12015550199";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Ann signs up, starts a channel through the app, and the phone has a camera she may use; the chat is open. */
    private AppDriver annInHerChannel() {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", "Hikers").click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        shadowOf(d.app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return d.settle(2000);
    }

    /** The spotlight messages the server holds. */
    private java.util.List<JSONObject> spotlights() throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONObject msgs = server.state().getJSONObject("msgs");
        for (String id : msgs.keySet())
            if (msgs.getJSONObject(id).getJSONObject("content").has("spotlight")) out.add(msgs.getJSONObject(id));
        return out;
    }

    /** Job 1: capture a photo, caption and heading, a 4-hour timer, post to the channel: the server holds it and the chat shows it. */
    @Test
    public void createSpotlightFromTheChat() throws Exception {
        AppDriver d = annInHerChannel();
        d.click("start_spotlight_icon").await(SpotlightCreationActivity.class, 5000);
        d.press("btn_capture").await("send_button", 5000);
        d.click("caption_icon").type("caption_text", "Top of the ridge").type("heading", "Sunset hike");
        d.click("timer_tv").click("4 hours").click("btn_apply");
        d.click("default_reaction_iv");
        android.widget.GridView emojis = (android.widget.GridView) d.view("Emoji_GridView");
        emojis.performItemClick(emojis.getChildAt(1), 1, 1); // the second emoji of the first category
        d.settle();
        d.click("send_button").click("Post");
        d.await(ChatActivity.class, 5000);
        d.settle(3000);
        assertEquals(1, spotlights().size());
        JSONObject content = spotlights().get(0).getJSONObject("content");
        assertEquals("Top of the ridge", content.getString("text"));
        assertEquals("\ud83d\ude2c", content.getString("default_reaction"));
        JSONObject spot = content.getJSONObject("spotlight"); // timer rule: a window of the chosen seconds, counted down in the chat
        assertEquals(14400, spot.getLong("expiry_timestamp") - spot.getLong("start_timestamp"));
        assertTrue(d.texts().toString(), d.texts().contains("Top of the ridge  (EmojiTextView)"));
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.startsWith("03:59:")));
    }

    /** Bob joins the channel and posts a spotlight (as his app would) that lasts this many seconds; its message id. */
    private long bobSpotlight(long cid, String text, int seconds) throws Exception {
        server.api(BOB, "POST", "conversation/" + cid + "/join", "{}");
        String a = server.api(BOB, "POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"" + text
                + "\",\"attachments\":[\"t1\"],\"spotlight\":{\"expiry\":\"" + seconds + "\",\"default_reaction\":\"\u2764\ufe0f\"}},"
                + "\"included_entities\":{\"t1\":{\"content_type\":\"image\",\"payload\":{\"image_url\":\"" + server.baseUrl() + "/ridge.jpg\",\"width\":720,\"height\":1280}}},"
                + "\"sub_kind\":\"spotlight\",\"device_message_id\":\"b" + seconds + "\"}");
        assertTrue(a, new JSONObject(a).optBoolean("success"));
        for (JSONObject m : spotlights()) if (text.equals(m.getJSONObject("content").optString("text"))) return m.getLong("id");
        throw new AssertionError("no spotlight " + text);
    }

    /** Job 2 (first part): a live spotlight in the chat opens the full-screen pager, the view is counted, leaving sends markSpotlightRead. */
    @Test
    public void watchLiveSpotlight() throws Exception {
        AppDriver d = annInHerChannel();
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        long id = bobSpotlight(cid, "View from the top", 3600);
        d.await("View from the top", 8000);
        d.click("spotlight_content_view").await(SpotlightViewActivity.class, 5000);
        d.settle(3000);
        assertEquals(1, server.state().getJSONObject("msgs").getJSONObject(String.valueOf(id)).getInt("views"));
        assertTrue(d.texts().toString(), d.texts().contains("Send  (AppCompatButton)")); // the page fills the screen: reply box and timer
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.startsWith("59:")));
        d.back().settle(2000); // leaving marks the spotlights read
        assertTrue(server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONObject("spotlightReads").has("1"));
    }
}
