package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Part A3, the chat room: each job from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ChatRoomTest {
    private static final String BOB = "12015550199";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Bob (another user) calls the API as the app would; the answer's data. */
    JSONObject bob(String method, String path, String json) throws Exception {
        JSONObject o = new JSONObject(server.api(BOB, method, path, json));
        if (!o.optBoolean("success")) throw new AssertionError(o.toString());
        return o.optJSONObject("data");
    }

    /** Ann signs up and starts a channel through the app's own screens; the chat opens. */
    private AppDriver annInHerChannel(String title) {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", title).click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        return d.settle(2000);
    }

    @Test
    public void readChannelAndSeeAnotherUsersPostLive() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        assertTrue(d.texts().toString(), d.texts().contains("Jazz Club"));
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        bob("POST", "conversation/" + cid + "/join", "{}");
        bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"hello from Bob\"},\"device_message_id\":\"b1\"}");
        d.settle(4000);
        d.report(new File("target-chat/live.png"));
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.contains("hello from Bob")));
    }

    /** Server state: the channel's messages' texts. */
    java.util.List<String> serverTexts(long cid) throws Exception {
        JSONObject st = server.state();
        java.util.List<String> out = new java.util.ArrayList<>();
        org.json.JSONArray ids = st.getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("msgIds");
        for (int i = 0; i < ids.length(); i++) out.add(st.getJSONObject("msgs").getJSONObject(String.valueOf(ids.getLong(i))).getJSONObject("content").optString("text"));
        return out;
    }

    /** Bob's public channel; returns its id. */
    long bobsChannel(String title, String visibility) throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        long cid = bob("POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\",\"visibility\":\"" + visibility + "\"}}").getJSONObject("conversation").getLong("id");
        bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"welcome\"},\"device_message_id\":\"w\"}");
        return cid;
    }

    @Test
    public void sendTextShowsItAndServerHoldsIt() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        d.click("chat_edit_text").type("chat_edit_text", "hi all").click("send").settle(3000);
        assertTrue(serverTexts(cid).toString(), serverTexts(cid).contains("hi all"));
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.contains("hi all")));
    }

    @Test
    public void joinSomeoneElsesChannelFoundBySearch() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("stream_view").click("searchComponent").type("search", "Mountain").submit("search").click("chats_tv").click("Mountain hikes");
        d.await(ChatActivity.class, 5000);
        d.click("join_tv");
        d.click("join_chat_btn");
        assertEquals(2, server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("members").length());
    }

    /** Ann opens Bob's channel from a search result, as a user finds a channel she doesn't own. */
    AppDriver annOpensBobsChannel(String title) {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("stream_view").click("searchComponent").type("search", title).submit("search").click("chats_tv").click(title);
        d.await(ChatActivity.class, 5000);
        return d.settle(2000);
    }

    @Test
    public void requestAccessToPrivateChannel() throws Exception {
        long cid = bobsChannel("Quiet room", "privately");
        AppDriver d = annOpensBobsChannel("Quiet room");
        d.click("chat_request_access");
        assertTrue(server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONObject("partReqs").length() == 1);
    }

    @Test
    public void reactToAMessage() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        long mid = server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("msgIds").getLong(0);
        bob("POST", "message/" + mid + "/post-reaction", "{\"display_text\":\"\ud83d\udc4d\",\"status\":1}");
        AppDriver d = annOpensBobsChannel("Mountain hikes");
        d.click("reaction").settle(2000);
        assertEquals(2, server.state().getJSONObject("msgs").getJSONObject(String.valueOf(mid)).getJSONObject("reactions").getJSONArray("\ud83d\udc4d").length());
        assertTrue(d.texts().toString(), d.texts().contains("2 reactions  (PepoTextView)"));
    }

    @Test
    public void filterTabsListTheirMessages() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        d.click("chat_edit_text").type("chat_edit_text", "mine").click("send").settle(2000);
        bob("POST", "conversation/" + cid + "/join", "{}");
        long hot = bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"hot\"},\"device_message_id\":\"b1\"}").getJSONArray("messages").getJSONObject(0).getLong("message_id");
        bob("POST", "message/" + hot + "/post-reaction", "{\"display_text\":\"+1\",\"status\":1}");
        long star = bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"star\"},\"device_message_id\":\"b2\"}").getJSONArray("messages").getJSONObject(0).getLong("message_id");
        server.api("12015550123", "POST", "message/" + star + "/feature", "{}"); // Ann, the host, features it
        d.settle(3000);
        String[][] tabs = {{"MY POSTS", "mine"}, {"TRENDING", "hot"}, {"FEATURED", "star"}};
        for (String[] tab : tabs) {
            d.click(tab[0]).settle(2000);
            java.util.List<String> shown = d.texts().stream().filter(t -> t.endsWith("(EmojiTextView)")).toList();
            assertEquals(tab[0] + " " + d.texts(), java.util.List.of(tab[1] + "  (EmojiTextView)"), shown);
            d.back();
        }
    }

    @Test
    public void hostTakesLiveQuestionsThenStops() throws Exception {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", "Ask me").click("next_page")
                .click("advanced_settings").click("only_hosts_option").click("app_bar_back").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        long cid = ((ChatActivity) d.settle(2000).current()).getIntent().getLongExtra("conversation_id", 0);
        d.click("take_live_qa_view").click("qa_go_live_button");
        d.click("btn_apply");
        JSONObject c = server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid));
        assertEquals(1, c.getInt("broadcast"));
        assertTrue(c.toString(), c.getLong("hostLiveExpiry") > 0);
        d.click("take_live_qa_view").click("stop");
        assertEquals(0, server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getLong("hostLiveExpiry"));
    }
}
