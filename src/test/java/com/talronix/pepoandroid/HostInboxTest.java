package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import com.talronix.pepoandroid.start.Screen;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The host inbox - guest posts, join and co-host requests (each from the app's start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class HostInboxTest {
    private static final String ANN = "12015550123", BOB = "15550002222", CAT = "15550003333";
    private AppServer server;
    private long cid;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Ann signs up, starts a channel in the app and opens its details; the acts (phone, path with {c} for the channel, JSON) are sent first. */
    private AppDriver annOnDetails(String... acts) throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.drawFrames = true; // the inbox's tabs are a ViewPager: its page changes move on when drawn
        app.click("add_view").click("create_a_channel").type("chat_title_edit", "Jazz nights").click("next_page").click("start_live_chat_button");
        app.await(ChatActivity.class, 5000);
        cid = conv().getLong("id");
        act(acts);
        return app.click("toolbar");
    }

    /** Other users act through the API (phone, path with {c} for the channel, JSON), as their apps would. */
    private void act(String... acts) {
        for (int i = 0; i < acts.length; i += 3) server.api(acts[i], "POST", acts[i + 1].replace("{c}", "conversation/" + cid), acts[i + 2]);
    }

    /** Ann opens her inbox from the channel's details. */
    private static AppDriver openInbox(AppDriver app) {
        app.click("approve_requests_view");
        app.await(HostInboxActivity.class, 5000);
        return app;
    }

    private JSONObject conv() throws Exception {
        JSONObject t = server.state().getJSONObject("convs");
        return t.getJSONObject(t.keys().next());
    }

    /** The server's guest post with this text. */
    private JSONObject ama(String text) throws Exception {
        JSONObject t = server.state().getJSONObject("amas");
        for (String k : t.keySet()) if (t.getJSONObject(k).toString().contains(text)) return t.getJSONObject(k);
        throw new AssertionError("no guest post " + text);
    }

    private static String question(String text) {
        return "{\"content\":{\"text\":\"" + text + "\"},\"sub_kind\":\"question\",\"device_message_id\":\"" + text.hashCode() + "\"}";
    }

    /** Bob asks two questions; Ann declines one, finds it under the Declined filter and deletes it, then blocks Bob from the other. */
    @Test
    public void guestPostsDeclinedFilteredDeletedAuthorBlocked() throws Exception {
        String q1 = "Who plays tonight?", q2 = "Any vinyl for sale?";
        AppDriver app = annOnDetails().click("only_hosts_option"); // only hosts post: Ann takes guest questions
        act(BOB, "user/update-profile", "{\"full_name\":\"Bob Ray\"}", BOB, "{c}/post-ama", question(q1), BOB, "{c}/post-ama", "{\"content\":{\"text\":\"" + q2
                + "\",\"attachments\":[\"v1\"]},\"primary_entity_id\":\"v1\",\"sub_kind\":\"question\",\"device_message_id\":\"v1\",\"included_entities\":{\"v1\":{\"content_type\":\"video\","
                + "\"payload\":{\"video_url\":\"https://media.example/vinyl.mp4\",\"image_url\":\"" + server.baseUrl() + "files/avatar/default.png\"}}}}"); // q2 with its video
        openInbox(app);
        app.await(q1, 5000);
        assertTrue(app.texts().containsAll(java.util.List.of("Bob Ray", "Guest question", q2, "Reply", "Decline")));
        FullScreenVideoPlayerActivity player = app.clickInRow(q2, "video_view_frame_layout").await(FullScreenVideoPlayerActivity.class, 5000);
        assertEquals("https://media.example/vinyl.mp4", player.getIntent().getStringExtra("video_url"));
        app.back().await(HostInboxActivity.class, 5000);
        app.clickInRow(q1, "decline_tv");
        assertEquals("ignored", ama(q1).getString("status"));
        assertTrue(app.texts().contains("Guest question - Declined"));
        app.click("filter_tv").click("Declined");
        assertTrue(app.texts().contains("Guest question - Declined"));
        assertFalse(app.texts().contains(q2));
        app.clickInRow("Guest question - Declined", "app_bar_dots").click("delete").click("install_action");
        assertEquals("deleted", ama(q1).getString("status"));
        assertFalse(app.texts().contains("Guest question - Declined"));
        app.click("filter_tv").click("Pending").await(q2, 5000);
        app.clickInRow(q2, "app_bar_dots").click("block").click("install_action");
        JSONObject ann = server.state().getJSONObject("users").getJSONObject("1");
        assertEquals("[" + ama(q2).getLong("user") + "]", ann.getJSONArray("blocked").toString());
    }

    /** Bob asks; Ann's Reply in her inbox opens the answer screen, she answers and shares: the question and her answer post to the
     *  channel, the row shows it accepted, and its Go to channel closes the inbox on the chat. Bob's story, accepted too, shows there as a guest post. */
    @Test
    public void guestQuestionAnsweredPostsToTheChannel() throws Exception {
        String q = "Who plays tonight?", a = "The Blue Trio, at nine", s = "I saw them last spring";
        AppDriver app = annOnDetails().click("only_hosts_option");
        act(BOB, "user/update-profile", "{\"full_name\":\"Bob Ray\"}", BOB, "{c}/post-ama", question(q),
                BOB, "{c}/post-ama", "{\"content\":{\"text\":\"" + s + "\"},\"sub_kind\":\"post\",\"device_message_id\":\"s1\"}"); // and a story
        openInbox(app).await(q, 5000);
        app.clickInRow(q, "reply_and_post_tv").await("Reply to guest question", 5000);
        assertTrue(app.texts().containsAll(java.util.List.of("Bob Ray", q)));
        app.type("reply_tv", a).click("done").settle(3000);
        JSONObject msgs = server.state().getJSONObject("msgs"), asked = msgs.getJSONObject(ama(q).get("acceptedMessageId").toString());
        assertEquals(q, asked.getJSONObject("content").getString("text"));
        JSONObject answer = msgs.getJSONObject(asked.getJSONArray("replies").get(0).toString());
        assertEquals(a, answer.getJSONObject("content").getString("text"));
        assertEquals("answer", answer.getString("subKind"));
        app.clickInRow(s, "reply_and_post_tv").await("Reply to guest post", 5000);
        app.type("reply_tv", "Thanks Bob").click("done").settle(3000);
        app.click("filter_tv").click("Accepted").await("Guest question - accepted", 5000);
        app.clickInRow("Guest question - accepted", "go_to_channel_tv").await(ChatActivity.class, 5000);
        assertEquals("Guest question", ((android.widget.TextView) Screen.find(app.settle(2000).row(q), "user_type")).getText().toString()); // his question's label in the chat
        assertEquals("Guest post", ((android.widget.TextView) Screen.find(app.row(s), "user_type")).getText().toString()); // his story's
        app.settle(2000).click("Q&A").settle(2000); // the chat's Q&A filter: the question and its answer
        assertEquals(app.texts().toString(), java.util.List.of(q + "  (EmojiTextView)", a + "  (EmojiTextView)"), app.texts().stream().filter(t -> t.endsWith("(EmojiTextView)")).toList());
    }

    /** The phone turns in the inbox opened from the channel's details: Bob's question shows again, and back still returns to that chat, opening no other. */
    @Test
    public void inboxTurnedBackReturnsToItsChat() throws Exception {
        String q = "Who plays tonight?";
        AppDriver app = annOnDetails();
        android.app.Activity chat = app.current();
        app.click("only_hosts_option");
        act(BOB, "{c}/post-ama", question(q));
        openInbox(app).await(q, 5000);
        app.current().recreate(); // the phone turned: the screen is made again from its saved state
        app.settle(2000).await(q, 5000);
        app.back();
        org.junit.Assert.assertSame(chat, app.current());
    }

    /** Ann takes a photo for her answer to Bob's question, then removes it: the answer posts without the photo. */
    @Test
    public void answerPhotoRemovedBeforeSharingIsNotPosted() throws Exception {
        String q = "Who plays tonight?", a = "The Blue Trio, at nine";
        AppDriver app = annOnDetails().click("only_hosts_option");
        act(BOB, "user/update-profile", "{\"full_name\":\"Bob Ray\"}", BOB, "{c}/post-ama", question(q));
        openInbox(app).await(q, 5000);
        app.clickInRow(q, "reply_and_post_tv").await("reply_tv", 5000);
        com.talronix.pepoandroid.start.PhoneCamera.install(app.app());
        app.type("reply_tv", a).click("camera_icon").await(CameraActivity.class, 5000);
        app.press("btn_capture").await("reply_video_view_fl", 5000);
        app.click("remove_button");
        assertFalse(app.view("reply_video_view_fl").isShown());
        app.click("done").settle(3000);
        JSONObject msgs = server.state().getJSONObject("msgs"), asked = msgs.getJSONObject(ama(q).get("acceptedMessageId").toString());
        JSONObject answer = msgs.getJSONObject(asked.getJSONArray("replies").get(0).toString());
        assertEquals(a, answer.getJSONObject("content").getString("text").trim());
        assertFalse(answer.toString(), answer.getJSONObject("content").has("attachments"));
    }

    /** Cat asks to join Ann's private channel, then twenty others do: scrolling down Ann's join requests brings up Cat's too. */
    @Test
    public void joinRequestsPastTheFirstPageLoadOnScroll() throws Exception {
        AppDriver app = annOnDetails();
        app.click("chat_type_view").click("private_type_cell").click("install_action");
        act(CAT, "user/update-profile", "{\"full_name\":\"Cat Poe\"}", CAT, "{c}/request-to-participate", "{}");
        Thread.sleep(1100); // the others ask a second later
        for (int i = 10; i < 30; i++) act("155500040" + i, "user/update-profile", "{\"full_name\":\"Guest " + i + "\"}", "155500040" + i, "{c}/request-to-participate", "{}");
        openInbox(app).click("join_tab_rl").await("Reject", 5000); // the first page (the twenty, asked within a second or two)
        app.swipe("participant_requests_list", -1500).swipe("participant_requests_list", -1500);
        app.await("Cat Poe", 5000);
    }

    /** Cat (a member) asks to co-host and Bob asks to join the now private channel while Ann's inbox is open (each tab's badge counts
     *  what is new since the last count); Ann rejects Cat and accepts Bob. */
    @Test
    public void coHostRequestRejectedJoinRequestAccepted() throws Exception {
        AppDriver app = annOnDetails(CAT, "user/update-profile", "{\"full_name\":\"Cat Poe\"}", CAT, "{c}/join", "{}");
        app.click("chat_type_view").click("private_type_cell").click("install_action");
        openInbox(app);
        act(CAT, "{c}/request-to-co-host", "{}");
        assertTrue(app.settle().view("cohosts_tab__count").isShown());
        act(BOB, "user/update-profile", "{\"full_name\":\"Bob Ray\"}", BOB, "{c}/request-to-participate", "{}");
        assertFalse(app.settle().view("cohosts_tab__count").isShown()); // Cat's request was counted already
        app.click("cohosts_tab_rl").await("Cat Poe", 5000);
        app.click("Reject");
        app.click("join_tab_rl").await("Bob Ray", 5000);
        app.click("Accept");
        JSONObject c = conv();
        assertEquals(0, c.getJSONObject("coHostReqs").length());
        assertEquals(0, c.getJSONObject("partReqs").length());
        assertEquals(0, c.getJSONArray("cohosts").length());
        assertEquals(3, c.getJSONArray("members").length());
    }
}
