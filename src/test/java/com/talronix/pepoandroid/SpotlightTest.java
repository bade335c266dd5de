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

/** Spotlights: each job from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class SpotlightTest {
    private static final String BOB = "12015550199";
    private AppServer server;

    @Before public void startServer() throws Exception {
        server = AppServer.start();
        // as a new install: no recent emojis of an earlier test (the app keeps them in statics, and tests share one JVM)
        for (String f : new String[] {"indexByKey", "recentEmojis"}) {
            java.lang.reflect.Field recents = com.talronix.pepoandroid.customview.emoji.RecentEmojis2.class.getDeclaredField(f);
            recents.setAccessible(true);
            Object v = recents.get(null);
            if (v instanceof java.util.Map) ((java.util.Map<?, ?>) v).clear(); else ((java.util.List<?>) v).clear();
        }
    }

    @After public void stopServer() { server.stop(); }

    /** Ann signs up, starts a channel through the app, and the phone has a camera she may use; the chat is open. */
    private AppDriver annInHerChannel() {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", "Hikers").click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        com.talronix.pepoandroid.start.PhoneCamera.install(d.app());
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

    /** Capture a photo, caption and heading, a 4-hour timer, post to the channel: the server holds it and the chat shows it.
     *  Timer rule: the preview starts at 2 hours; the applied choice is kept as the next spotlight's timer. */
    @Test
    public void createSpotlightFromTheChat() throws Exception {
        AppDriver d = annInHerChannel();
        d.click("start_spotlight_icon").await(SpotlightCreationActivity.class, 5000);
        d.press("btn_capture").await("send_button", 5000);
        d.click("caption_icon").type("caption_text", "Top of the ridge").type("heading", "Sunset hike");
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.startsWith("02:00:00"))); // the timer's default: 2 hours
        d.click("timer_tv").click("4 hours").click("btn_apply");
        d.click("default_reaction_iv").click("location_icon").type("search", "park").click("Hyde Park").settle(2000); // picked with the emoji picker open: the list closes
        assertTrue(d.texts().toString(), d.find("search") == null && ((android.widget.TextView) d.view("location_name_tv")).getText().toString().startsWith("Hyde Park"));
        d.back(); // back closes the emoji picker; the preview stays
        assertTrue(d.texts().toString(), d.find("Emoji_GridView") == null && d.find("send_button") != null);
        d.click("default_reaction_iv");
        d.click(((android.widget.GridView) d.view("Emoji_GridView")).getChildAt(1)); // the second emoji of the first category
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
        d.click("start_spotlight_icon").await(SpotlightCreationActivity.class, 5000); // the next spotlight starts at the applied 4 hours
        d.press("btn_capture").await("send_button", 5000);
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.startsWith("04:00:00")));
    }

    /** Bob joins the channel and posts a spotlight (as his app would) that lasts this many seconds; its message id. */
    private long bobSpotlight(long cid, String text, int seconds) throws Exception { return spotlight(BOB, cid, text, seconds); }

    private long spotlight(String phone, long cid, String text, int seconds) throws Exception {
        server.api(phone, "POST", "conversation/" + cid + "/join", "{}");
        String a = server.api(phone, "POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"" + text
                + "\",\"attachments\":[\"t1\"],\"spotlight\":{\"expiry\":\"" + seconds + "\",\"default_reaction\":\"\u2764\ufe0f\"}},"
                + "\"included_entities\":{\"t1\":{\"content_type\":\"image\",\"payload\":{\"image_url\":\"" + server.baseUrl() + "/ridge.jpg\",\"width\":720,\"height\":1280}}},"
                + "\"sub_kind\":\"spotlight\",\"device_message_id\":\"b" + seconds + "\"}");
        assertTrue(a, new JSONObject(a).optBoolean("success"));
        for (JSONObject m : spotlights()) if (text.equals(m.getJSONObject("content").optString("text"))) return m.getLong("id");
        throw new AssertionError("no spotlight " + text);
    }

    /** In the open chat, this phone posts a live spotlight (an hour) and Ann opens it from its tile in the viewer;
     *  {the channel id, the spotlight's message id}. */
    private long[] openLiveSpotlight(AppDriver d, String phone, String text) throws Exception {
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        long id = spotlight(phone, cid, text, 3600);
        d.await(text, 8000);
        d.click("spotlight_content_view").await(SpotlightViewActivity.class, 5000);
        d.settle(3000);
        return new long[] {cid, id};
    }

    /** A live spotlight in the chat opens the pager (expanded, with its timer), the view is counted; Ann reports it,
     *  replies through the composer and is back in the pager; leaving sends markSpotlightRead with the spotlight she watched. */
    @Test
    public void watchLiveSpotlight() throws Exception {
        AppDriver d = annInHerChannel();
        long[] spot = openLiveSpotlight(d, BOB, "View from the top");
        long cid = spot[0], id = spot[1];
        assertEquals(1, server.state().getJSONObject("msgs").getJSONObject(String.valueOf(id)).getInt("views"));
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.startsWith("59:")));
        d.click("bottom_text_view"); // the chat opens it expanded (its tile's "loaded" view state); the caption collapses it
        assertTrue(d.texts().toString(), d.texts().contains("Send  (AppCompatButton)"));
        d.click("more_options").click("Report").click("install_action").settle(2000); // report Bob's spotlight
        assertTrue(server.state().getJSONArray("reports").toString().contains("\"message_id\":" + id));
        d.click("send_button").await("Add a Reply", 5000); // the reply box opens the composer
        d.type("reply_edit_text", "Nice one").click("send_button").settle(3000);
        JSONObject msgs = server.state().getJSONObject("msgs");
        JSONObject reply = msgs.getJSONObject(String.valueOf(msgs.getJSONObject(String.valueOf(id)).getJSONArray("replies").getLong(0)));
        assertEquals("Nice one", reply.getJSONObject("content").getString("text"));
        d.back().settle(2000); // back to the pager, whose page counts the reply
        assertEquals(1, ((android.support.v4.view.ViewPager) d.view("vpPager")).getAdapter().getCount()); // Bob's one live spotlight, once
        assertTrue(d.texts().toString(), d.texts().contains("Reply (1)"));
        d.back().settle(2000); // leaving marks the spotlights read
        JSONObject read = server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONObject("spotlightReads").getJSONObject("1");
        assertEquals(id, read.getLong("message_id")); // the spotlight she watched, at its place in the chat
        assertEquals(server.state().getJSONObject("msgs").getJSONObject(String.valueOf(id)).getInt("position"), read.getInt("position"));
    }

    /** The phone turns in a live spotlight opened from the chat: leaving it is back in that chat, with no second chat opened on top. */
    @Test
    public void spotlightTurnedLeavesToItsChat() throws Exception {
        AppDriver d = annInHerChannel();
        android.app.Activity chat = d.current();
        openLiveSpotlight(d, BOB, "View from the top");
        d.current().recreate(); // the phone turned: the screen is made again from its saved state
        d.settle(3000).back().settle(2000);
        org.junit.Assert.assertSame(chat, d.current());
    }

    /** Paging: Bob's two live spotlights open as two pages; the watched one counts one view; swiping to the other and back
     *  repeats no page and counts no more views. */
    @Test
    public void swipeLiveSpotlightsWithoutRepeats() throws Exception {
        AppDriver d = annInHerChannel();
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        long first = bobSpotlight(cid, "Lake at noon", 3500);
        bobSpotlight(cid, "View from the top", 3600);
        d.await("spotlight_content_view", 8000); // the chat shows the newest at the bottom: either one opens the pager on both
        d.click("spotlight_content_view").await(SpotlightViewActivity.class, 5000);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) d.settle(3000).view("vpPager");
        pager.setCurrentItem(1 - pager.getCurrentItem()); // a swipe to the other spotlight
        d.settle(3000);
        int views = server.state().getJSONObject("msgs").getJSONObject(String.valueOf(first)).getInt("views");
        assertEquals(1, views); // her watch of it counted once (the pager and its page each report it)
        pager.setCurrentItem(1 - pager.getCurrentItem()); // and back
        d.settle(3000);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(views, server.state().getJSONObject("msgs").getJSONObject(String.valueOf(first)).getInt("views"));
    }

    /** And the feed's expiry rule: Bob's spotlight in a channel Ann joined has run out; its card in her home feed opens the
     *  single expired page, not the pager, full screen with its caption; there she reacts with its default reaction and one from the emoji picker.
     *  Its card in Bob's profile's feed (the profile host) opens it expired too. */
    @Test
    public void watchExpiredSpotlightFromTheFeed() throws Exception {
        long cid = new JSONObject(server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Summit\",\"visibility\":\"publicly\"}}"))
                .getJSONObject("data").getJSONObject("conversation").getLong("id");
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api("12015550123", "POST", "conversation/" + cid + "/join", "{}");
        server.api(BOB, "POST", "user/" + com.talronix.pepoandroid.helpers.AppGlobals.currentUser.getUserId() + "/follow", "{}");
        long id = bobSpotlight(cid, "Gone by now", 1);
        Thread.sleep(1500);
        d.click("home_view").await("Gone by now", 8000);
        d.click("spotlight_content_view").await(SpotlightViewActivity.class, 5000);
        d.settle(2000);
        java.util.List<android.support.v4.app.Fragment> pages = ((SpotlightViewActivity) d.current()).getSupportFragmentManager().getFragments();
        assertEquals(1, pages.size()); // the one spotlight, without the pager of live ones
        assertEquals("SpotLight Expired View_" + id, pages.get(0).getTag());
        assertEquals(d.texts().toString(), 1, d.texts().stream().filter("Gone by now"::equals).count()); // its caption, drawn once
        assertTrue(d.texts().toString(), d.texts().stream().noneMatch(t -> t.matches("\\d+:\\d+.*"))); // no countdown
        d.click("default_reaction").settle(2000); // the spotlight's default reaction, tapped on its page
        assertEquals(1, server.state().getJSONObject("msgs").getJSONObject(String.valueOf(id)).getJSONObject("reactions").getJSONArray("\u2764\ufe0f").length());
        android.view.ViewGroup row = (android.view.ViewGroup) d.view("horizontallistview");
        d.click(row.getChildAt(row.getChildCount() - 1)); // the smiley at the row's end opens the emoji picker
        d.click(((android.widget.GridView) d.view("Emoji_GridView")).getChildAt(1)).settle(2000);
        assertTrue(server.state().getJSONObject("msgs").getJSONObject(String.valueOf(id)).getJSONObject("reactions").has("\ud83d\ude2c")); // the picked one
        d.back().await(MainActivity.class, 5000);
        d.click("profile_view").await("followers_count", 5000);
        d.click("followers_count").click("Bob Ray").await(UserProfileActivity.class, 5000);
        d.click("Posts").await("Gone by now", 8000);
        d.click("spotlight_content_view").await(SpotlightViewActivity.class, 5000);
        assertTrue(d.current().getIntent().getBooleanExtra("is_expired", false));
        assertEquals(cid, d.current().getIntent().getLongExtra("conversation_id", 0));
    }

    /** Bob's live video spotlight, its video served without a length (chunked, as many media hosts send): Ann taps it in the
     *  chat; the video is downloaded into the video cache under its name before the viewer opens. */
    @Test
    public void videoSpotlightServedWithoutLengthIsCached() throws Exception {
        com.sun.net.httpserver.HttpServer media = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/clip.mp4", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(new byte[3000]); x.close(); }); // 0: no length
        media.start();
        try {
            AppDriver d = annInHerChannel();
            long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
            String url = "http://127.0.0.1:" + media.getAddress().getPort() + "/clip.mp4";
            server.api(BOB, "POST", "conversation/" + cid + "/join", "{}");
            server.api(BOB, "POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"Trail clip\",\"attachments\":[\"v1\"],"
                    + "\"spotlight\":{\"expiry\":\"3600\",\"default_reaction\":\"\u2764\ufe0f\"}},\"included_entities\":{\"v1\":{\"content_type\":\"video\","
                    + "\"payload\":{\"video_url\":\"" + url + "\",\"image_url\":\"" + server.baseUrl() + "/ridge.jpg\",\"width\":720,\"height\":1280}}},"
                    + "\"sub_kind\":\"spotlight\",\"device_message_id\":\"bv1\"}");
            d.await("Trail clip", 8000);
            d.click("spotlight_content_view").await(SpotlightViewActivity.class, 5000);
            java.io.File cached = new java.io.File(com.talronix.pepoandroid.helpers.FileUtils.getCacheDir(d.app(), "video-cache"),
                    new com.talronix.pepoandroid.helpers.HashedFileName().getHashedFileName(url));
            assertEquals(3000, cached.length());
        } finally {
            media.stop(0);
        }
    }

    /** Her own spotlight: Ann opens her live spotlight from the chat; its menu's Delete, confirmed, deletes it on the server. */
    @Test
    public void deleteMySpotlight() throws Exception {
        AppDriver d = annInHerChannel();
        long id = openLiveSpotlight(d, "12015550123", "Ridge at dawn")[1];
        d.click("more_options").click("Delete").click("delete_action").settle(2000);
        assertEquals("deleted", server.state().getJSONObject("msgs").getJSONObject(String.valueOf(id)).getString("status"));
    }

    /** In the viewer of Bob's live spotlight, the camera button, a shot, the photo editor (caption), Send: a photo reply to it. */
    @Test
    public void replyToSpotlightWithPhoto() throws Exception {
        AppDriver d = annInHerChannel();
        long id = openLiveSpotlight(d, BOB, "View from the top")[1];
        d.click("embedded_camera_icon").await(CameraActivity.class, 5000);
        d.press("btn_capture").await("caption", 5000);
        d.keyIn("caption", "Me up there too").click("send").await(SpotlightViewActivity.class, 5000);
        d.settle(3000);
        JSONObject msgs = server.state().getJSONObject("msgs");
        JSONObject reply = msgs.getJSONObject(String.valueOf(msgs.getJSONObject(String.valueOf(id)).getJSONArray("replies").getLong(0)));
        assertEquals("Me up there too", reply.getJSONObject("content").getString("text"));
        assertEquals(1, reply.getJSONObject("content").getJSONArray("attachments").length());
    }

    /** A push for a spotlight posted before Ann joined, so not yet in the app: the older of Bob's two live spotlights opens the pager on it,
     *  the other beside it. */
    @Test
    public void spotlightPushOpensThePushedSpotlight() throws Exception {
        long cid = new JSONObject(server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Summit\",\"visibility\":\"publicly\"}}"))
                .getJSONObject("data").getJSONObject("conversation").getLong("id");
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        long first = bobSpotlight(cid, "Lake at noon", 3500);
        bobSpotlight(cid, "View from the top", 3600);
        server.api("12015550123", "POST", "conversation/" + cid + "/join", "{}"); // after they were posted
        String push = "{\"g\":\"s_fs\",\"c\":" + cid + ",\"m\":" + first + ",\"se\":" + (System.currentTimeMillis() / 1000 + 3500) + "}";
        d.open(new android.content.Intent(d.app(), MainActivity.class).putExtra("data", push)).await(SpotlightViewActivity.class, 5000);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) d.settle(3000).view("vpPager");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(first, ((com.talronix.pepoandroid.fragments.SpotlightMessageViewFragment) ((com.talronix.pepoandroid.helpers.adapters.SpotlightMessageAdapter)
                pager.getAdapter()).getFragmentAt(pager.getCurrentItem())).getMessageId());
    }

    /** Rule (a push's s_fs page action): its expiry decides the viewer - ahead, the live pager; past, the expired page;
     *  leaving a spotlight opened this way opens its chat. */
    @Test
    public void spotlightPushOpensLiveOrExpiredThenTheChat() throws Exception {
        long cid = new JSONObject(server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Summit\",\"visibility\":\"publicly\"}}"))
                .getJSONObject("data").getJSONObject("conversation").getLong("id");
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api("12015550123", "POST", "conversation/" + cid + "/join", "{}");
        long id = bobSpotlight(cid, "Pushed view", 3600), now = System.currentTimeMillis() / 1000;
        String push = "{\"g\":\"s_fs\",\"c\":" + cid + ",\"m\":" + id + ",\"se\":";
        d.open(new android.content.Intent(d.app(), MainActivity.class).putExtra("data", push + (now + 3600) + "}"));
        assertTrue(d.await(SpotlightViewActivity.class, 5000).getSupportFragmentManager().getFragments().get(0) instanceof com.talronix.pepoandroid.fragments.SpotlightViewFragment);
        d.settle(2000);
        assertEquals(cid, d.back().await(ChatActivity.class, 5000).getIntent().getLongExtra("conversation_id", 0));
        d.open(new android.content.Intent(d.app(), MainActivity.class).putExtra("data", push + (now - 60) + "}"));
        assertTrue(d.await(SpotlightViewActivity.class, 5000).getIntent().getBooleanExtra("is_expired", false));
    }
}
