/*
 * End-to-end tests of the chat screen. Each test drives the app as Ann through AppDriver, against
 * an AppServer that is started before every test and stopped after it. Bob and other users act by
 * calling the server's API directly with their phone numbers. Setup helpers build the starting
 * point: Ann's own channel, or Bob's channel with its first "welcome" post, which Ann opens from
 * search. Assertions read the server's JSON state (convs, msgs, entities, reports) or the texts
 * and views on screen; one test drives ChatMessageAdapter directly, with no screen.
 */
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

/** The chat room: each job from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ChatRoomTest {
    /**
     * The caller id passed to server.api for Bob; Ann's direct API calls use "12015550123"
     * instead.
     */
    private static final String BOB = "12015550199";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Bob (another user) calls the API as the app would; the answer's data. */
    JSONObject bob(String method, String path, String json) throws Exception {
        // The whole answer is parsed first, so a refusal can be reported in full.
        JSONObject o = new JSONObject(server.api(BOB, method, path, json));
        // optBoolean gives false when "success" is absent as well as when it is false, so any
        // setup call the server does not accept fails the test here rather than at a later
        // assertion.
        if (!o.optBoolean("success")) throw new AssertionError(o.toString());
        // Only the "data" part is returned, or null if the answer has none; callers chain
        // getJSONObject/getJSONArray on it.
        return o.optJSONObject("data");
    }

    /** Ann signs up and starts a channel through the app's own screens; the chat opens. */
    private AppDriver annInHerChannel(String title) {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        // The channel is created with only a title; the other creation options keep the app's
        // defaults.
        d.click("add_view").click("create_a_channel").type("chat_title_edit", title).click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        // The extra settle gives the freshly opened chat time to load before the caller reads its
        // texts.
        return d.settle(2000);
    }

    @Test
    public void readChannelAndSeeAnotherUsersPostLive() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        assertTrue(d.texts().toString(), d.texts().contains("Jazz Club"));
        // The channel id is read from the chat activity's "conversation_id" extra; a missing extra
        // gives 0, which would fail the later API paths.
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        bob("POST", "conversation/" + cid + "/join", "{}");
        bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"hello from Bob\"},\"device_message_id\":\"b1\"}");
        // Bob's post reaches Ann's open chat only while the driver settles, so the wait comes
        // before the text check.
        d.settle(4000);
        d.report(new File("target-chat/live.png"));
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.contains("hello from Bob")));
    }

    /** Live: Bob replies twice to Ann's post while her chat is open; the post's replies count shows without reopening it. */
    @Test
    public void repliesToMyPostCountLiveInTheOpenChat() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = cid(d);
        // The send is followed by a settle so that the post is on the server before serverMsg
        // looks it up.
        d.click("chat_edit_text").type("chat_edit_text", "mine").click("send").settle(2000);
        // Found by its text, so the text has to be unique among the server's messages.
        long mid = serverMsg("mine").getLong("id");
        bob("POST", "conversation/" + cid + "/join", "{}");
        bob("POST", "conversation/" + cid + "/message/" + mid + "/post-reply", "{\"content\":{\"text\":\"first reply\"},\"device_message_id\":\"r1\"}");
        bob("POST", "conversation/" + cid + "/message/" + mid + "/post-reply", "{\"content\":{\"text\":\"second reply\"},\"device_message_id\":\"r2\"}");
        d.settle(3000);
        // Entries of d.texts() carry the view's class name after two spaces, so this matches the
        // counter view exactly; the instanceof check proves the chat was not left to show the
        // count.
        assertTrue(d.texts().toString(), d.current() instanceof ChatActivity && d.texts().contains("2 replies  (PepoTextView)"));
    }

    /** Under Bob's post in the chat, its latest reply (after the first) shows; a tap on it opens the post's thread. */
    @Test
    public void tapAReplyUnderAPostOpensItsThread() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        // bobsChannel posted "welcome" as Bob's first message; the replies hang under it.
        long mid = serverMsg("welcome").getLong("id");
        for (String r : new String[] {"first reply", "second reply"})
            bob("POST", "conversation/" + cid + "/message/" + mid + "/post-reply", "{\"content\":{\"text\":\"" + r + "\"},\"device_message_id\":\"" + r + "\"}");
        // Ann opens the channel only after both replies exist, so the row is built with its latest
        // reply already shown.
        AppDriver d = annOpensBobsChannel("Mountain hikes");
        d.click("reply_container");
        MessageDetailActivity thread = d.await(MessageDetailActivity.class, 5000);
        // The thread opened is the post's, not the reply's: its "message_id" extra is the post's
        // id.
        assertEquals(mid, thread.getIntent().getLongExtra("message_id", 0));
    }

    /** Server state: the channel's messages' texts. */
    java.util.List<String> serverTexts(long cid) throws Exception {
        // The state is read once, so ids and messages come from the same snapshot.
        JSONObject st = server.state();
        java.util.List<String> out = new java.util.ArrayList<>();
        // msgIds keeps the channel's order, which the paging test compares the screen against.
        org.json.JSONArray ids = st.getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("msgIds");
        // optString yields an empty string for a message without text rather than throwing.
        for (int i = 0; i < ids.length(); i++) out.add(st.getJSONObject("msgs").getJSONObject(String.valueOf(ids.getLong(i))).getJSONObject("content").optString("text"));
        return out;
    }

    /** Bob's public channel; returns its id. */
    long bobsChannel(String title, String visibility) throws Exception {
        // Bob gets a full name first, so he shows as "Bob Ray" in member rows that later tests
        // long-click.
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        // The new channel's id sits at data.conversation.id in the answer.
        long cid = bob("POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\",\"visibility\":\"" + visibility + "\"}}").getJSONObject("conversation").getLong("id");
        // Every channel built here starts with this single post, so msgIds index 0 is "welcome"
        // and a count of posts includes it.
        bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"welcome\"},\"device_message_id\":\"w\"}");
        return cid;
    }

    @Test
    public void sendTextShowsItAndServerHoldsIt() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        d.click("chat_edit_text").type("chat_edit_text", "hi all").click("send").settle(3000);
        // The server's copy is checked first; the screen check then confirms the sent row stayed
        // in the chat.
        assertTrue(serverTexts(cid).toString(), serverTexts(cid).contains("hi all"));
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.contains("hi all")));
    }

    @Test
    public void joinSomeoneElsesChannelFoundBySearch() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        // Each click waits on the previous screen: search is submitted, the chats tab chosen, then
        // the result row.
        d.click("stream_view").click("searchComponent").type("search", "Mountain").submit("search").click("chats_tv").click("Mountain hikes");
        d.await(ChatActivity.class, 5000);
        d.click("join_tv");
        d.click("join_chat_btn");
        // Two members means Bob, the creator, and Ann after her join.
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
        // As a non-member of a private channel, Ann is offered a request for access rather than a
        // join.
        d.click("chat_request_access");
        // One entry in partReqs is Ann's request; nothing else adds to it in this test.
        assertTrue(server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONObject("partReqs").length() == 1);
    }

    @Test
    public void reactToAMessage() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        // Index 0 of msgIds is the "welcome" post that bobsChannel made.
        long mid = server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("msgIds").getLong(0);
        // The reaction is keyed by its display text; Ann's tap later adds to the same key.
        bob("POST", "message/" + mid + "/post-reaction", "{\"display_text\":\"\ud83d\udc4d\",\"status\":1}");
        AppDriver d = annOpensBobsChannel("Mountain hikes");
        d.click("reaction").settle(2000);
        // Two reactors under the same key: Bob's from the API and Ann's from the tap.
        assertEquals(2, server.state().getJSONObject("msgs").getJSONObject(String.valueOf(mid)).getJSONObject("reactions").getJSONArray("\ud83d\udc4d").length());
        assertTrue(d.texts().toString(), d.texts().contains("2 reactions  (PepoTextView)"));
    }

    @Test
    public void filterTabsListTheirMessages() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0);
        d.click("chat_edit_text").type("chat_edit_text", "mine").click("send").settle(2000);
        bob("POST", "conversation/" + cid + "/join", "{}");
        // The new post's id sits at data.messages[0].message_id, a different place from the one
        // the helpers use for a channel.
        long hot = bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"hot\"},\"device_message_id\":\"b1\"}").getJSONArray("messages").getJSONObject(0).getLong("message_id");
        // A reaction on "hot" makes it the one post the TRENDING tab should list.
        bob("POST", "message/" + hot + "/post-reaction", "{\"display_text\":\"+1\",\"status\":1}");
        long star = bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"star\"},\"device_message_id\":\"b2\"}").getJSONArray("messages").getJSONObject(0).getLong("message_id");
        // Featuring is called with Ann's caller id, since she is the channel's host.
        server.api("12015550123", "POST", "message/" + star + "/feature", "{}"); // Ann, the host, features it
        d.settle(3000);
        // Each row pairs a tab label with the only post that tab should list.
        String[][] tabs = {{"MY POSTS", "mine"}, {"TRENDING", "hot"}, {"FEATURED", "star"}};
        for (String[] tab : tabs) {
            d.click(tab[0]).settle(2000);
            // Post bodies show in EmojiTextView rows, so this filter keeps only the listed posts'
            // texts.
            java.util.List<String> shown = d.texts().stream().filter(t -> t.endsWith("(EmojiTextView)")).toList();
            assertEquals(tab[0] + " " + d.texts(), java.util.List.of(tab[1] + "  (EmojiTextView)"), shown);
            // Back returns from the tab's list to the chat before the next tab is clicked.
            d.back();
        }
        d.leaveAndReturn(); // back to the chat from another app: its filter strip is still one
        // Exactly one text starting with TRENDING shows that returning to the chat did not add a
        // second filter strip.
        assertEquals(d.texts().toString(), 1, d.texts().stream().filter(t -> t.startsWith("TRENDING")).count());
    }

    @Test
    public void hostTakesLiveQuestionsThenStops() throws Exception {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        // The broadcast option sits under advanced settings; app_bar_back returns to the page with
        // the start button.
        d.click("add_view").click("create_a_channel").type("chat_title_edit", "Ask me").click("next_page")
                .click("advanced_settings").click("only_hosts_option").click("app_bar_back").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        long cid = ((ChatActivity) d.settle(2000).current()).getIntent().getLongExtra("conversation_id", 0);
        d.click("take_live_qa_view").click("qa_go_live_button");
        // btn_apply confirms going live, after which the share popup opens.
        d.click("btn_apply").dismissDialog(); // the "live session has begun" share popup: no close button, the back key
        JSONObject c = server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid));
        assertEquals(1, c.getInt("broadcast"));
        // While the host is live the server holds an expiry above 0; stopping sets it back to 0.
        assertTrue(c.toString(), c.getLong("hostLiveExpiry") > 0);
        d.click("take_live_qa_view").click("stop");
        assertEquals(0, server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getLong("hostLiveExpiry"));
    }

    /** The channel the chat screen shows. */
    private static long cid(AppDriver d) { return ((ChatActivity) d.current()).getIntent().getLongExtra("conversation_id", 0); }

    /** The server's message with this text. */
    private JSONObject serverMsg(String text) throws Exception {
        JSONObject msgs = server.state().getJSONObject("msgs");
        // keySet order decides which message wins if two share the text; the error lists every
        // message to show what was there.
        for (String id : msgs.keySet()) if (text.equals(msgs.getJSONObject(id).getJSONObject("content").optString("text"))) return msgs.getJSONObject(id);
        throw new AssertionError("no message " + text + " in " + msgs);
    }

    /** The fragment on the chat screen's main frame. */
    private static Object shownFragment(AppDriver d) {
        // Returns null when no fragment is attached to home_layout; the R class comes from the
        // com.talronix.production package.
        return ((ChatActivity) d.current()).getSupportFragmentManager().findFragmentById(com.talronix.production.R.id.home_layout);
    }

    /** Ann's own message, its "more" options: copy, feature and unfeature, edit (the composer on it; the edited post shows once), delete. */
    @Test
    public void manageMyMessageFromItsOptions() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        d.click("chat_edit_text").type("chat_edit_text", "hi all").click("send").settle(3000);
        // The real server id, kept to check the edit screen's extra.
        long mid = serverMsg("hi all").getLong("id");
        d.clickInRow("hi all", "add_more_ll").click("copy");
        android.content.ClipboardManager clip = (android.content.ClipboardManager) d.app().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copy action puts the message's plain text on the system clipboard.
        assertEquals("hi all", clip.getText().toString());
        d.clickInRow("hi all", "add_more_ll").back(); // back closes the options; the chat stays
        // The Copy button being gone from the texts shows that the options sheet closed.
        assertTrue(d.texts().toString(), d.current() instanceof ChatActivity && !d.texts().contains("Copy  (AppCompatButton)"));
        // The same option toggles: the first use sets is_featured to 1, the second back to 0.
        d.clickInRow("hi all", "add_more_ll").click("msg_feature_unfeature").settle(2000);
        assertEquals(1, serverMsg("hi all").getJSONObject("content").getInt("is_featured"));
        d.clickInRow("hi all", "add_more_ll").click("msg_feature_unfeature").settle(2000);
        assertEquals(0, serverMsg("hi all").getJSONObject("content").getInt("is_featured"));
        d.clickInRow("hi all", "add_more_ll").click("edit_message");
        MessageCreationActivity edit = d.await(MessageCreationActivity.class, 5000);
        // The composer learns that it edits an existing message from its "source" and
        // "edit_message_id" extras.
        assertEquals("edit_message", edit.getIntent().getStringExtra("source"));
        assertEquals(mid, edit.getIntent().getLongExtra("edit_message_id", 0));
        String edited = "hi all, the show starts at nine tonight"; // the composer asks for 30 characters or more
        d.type("edit_text", edited).click("next_page").click("post").await(ChatActivity.class, 5000);
        // Only the edited text is listed: the post's row was replaced in place, not added beside
        // the old "hi all".
        assertEquals(java.util.List.of(edited), chatTexts(d.settle(3000))); // the edited post, once
        d.clickInRow(edited, "add_more_ll").click("delete").click("delete_action").settle(2000);
        // A delete keeps the message on the server with status "deleted", which is why serverMsg
        // still finds it.
        assertEquals("deleted", serverMsg(edited).getString("status"));
    }

    /** Options of Ann's message: edit its location (search the picker, pick a place: the server tags the message with it), open its notify screen; Bob's message is reported. */
    @Test
    public void editLocationNotifyAndReportFromTheOptions() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = cid(d);
        d.click("chat_edit_text").type("chat_edit_text", "mine").click("send").settle(2000);
        bob("POST", "conversation/" + cid + "/join", "{}");
        bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"spam here\"},\"device_message_id\":\"b1\"}");
        d.settle(3000);
        d.clickInRow("mine", "add_more_ll").click("edit_location");
        // Edit location swaps the LocationFragment into the chat's main frame rather than opening
        // a new activity.
        assertTrue(String.valueOf(shownFragment(d)), shownFragment(d) instanceof com.talronix.pepoandroid.fragments.LocationFragment);
        d.type("search", "eiffel").click("Eiffel Tower");
        // The message's tagged_place is an entity id; the place's name is read from the entities
        // map.
        String place = serverMsg("mine").getJSONObject("content").getString("tagged_place");
        assertEquals("Eiffel Tower", server.state().getJSONObject("entities").getJSONObject(place).getJSONObject("payload").getString("display_text"));
        // Picking a place closes the picker fragment again.
        assertTrue(String.valueOf(shownFragment(d)), !(shownFragment(d) instanceof com.talronix.pepoandroid.fragments.LocationFragment));
        d.clickInRow("mine", "add_more_ll").click("msg_notify_users");
        assertTrue(String.valueOf(shownFragment(d)), shownFragment(d) instanceof com.talronix.pepoandroid.fragments.NotifyUsersFragment);
        d.back();
        // Report is offered on Bob's message, with install_action confirming the dialog.
        d.clickInRow("spam here", "add_more_ll").click("report").click("install_action").settle(2000);
        // A report entry of kind "message" is all that is checked, not which message it names.
        assertTrue(server.state().toString(), server.state().getJSONArray("reports").toString().contains("\"message\""));
    }

    /** A message's reply button opens its thread; its reactions count opens who reacted. */
    @Test
    public void openThreadAndReactorsFromTheChat() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        long mid = server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("msgIds").getLong(0);
        bob("POST", "message/" + mid + "/post-reaction", "{\"display_text\":\"wow\",\"status\":1}");
        AppDriver d = annOpensBobsChannel("Mountain hikes");
        // all_reactions is the reactions count inside the "welcome" row.
        d.clickInRow("welcome", "all_reactions");
        MessageReactorsActivity reactors = d.await(MessageReactorsActivity.class, 5000);
        assertEquals(mid, reactors.getIntent().getLongExtra("message_id", 0));
        assertEquals(cid, reactors.getIntent().getLongExtra("conversation_id", 0));
        d.back().await(ChatActivity.class, 5000);
        d.clickInRow("welcome", "add_reply_ll");
        MessageDetailActivity thread = d.await(MessageDetailActivity.class, 5000);
        assertEquals(mid, thread.getIntent().getLongExtra("message_id", 0));
        // Opened from the chat, the thread carries load_chat=true.
        assertTrue(thread.getIntent().getBooleanExtra("load_chat", false));
    }

    /** In Bob's broadcast channel while he takes questions live, Ann's bar offers Ask and Share: each opens the composer for this channel. */
    @Test
    public void askOrShareInABroadcastChannelOpensTheComposer() throws Exception {
        long cid = bobsChannel("Ask Bob", "publicly");
        // Turns the channel into broadcast mode with hosts taking questions, as the live bar
        // needs.
        bob("POST", "conversation/" + cid + "/update/broadcast-mode", "{\"broadcast\":1,\"hosts_accepting_ama_post\":1}");
        // Bob goes live for questions, so the live bar shows once Ann has joined.
        bob("POST", "conversation/" + cid + "/go-online-for-ama-post", "{\"expiry\":3600}");
        AppDriver d = annOpensBobsChannel("Ask Bob");
        d.click("join_tv").click("join_chat_btn").click("okay_action").settle(2000); // OK on the popup the join shows
        String[][] asks = {{"live_bc_ama_questions", "question"}, {"live_bc_ama_story", "post"}}; // the live bar (the host is live)
        for (String[] ask : asks) {
            MessageCreationActivity compose = d.click(ask[0]).await(MessageCreationActivity.class, 5000);
            // The "create" extra tells the composer to write a question or a post.
            assertEquals(ask[1], compose.getIntent().getStringExtra("create"));
            assertEquals(cid, compose.getIntent().getLongExtra("conversation_id", 0));
            // Back returns to the chat before the next bar button is tried.
            d.back().await(ChatActivity.class, 5000);
        }
    }

    /** The host's inbox counter opens the host inbox of this channel; the header opens the channel's details. */
    @Test
    public void hostInboxAndDetailsFromTheChat() throws Exception {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", "Ask me").click("next_page")
                .click("advanced_settings").click("only_hosts_option").click("app_bar_back").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        long cid = cid(d.settle(2000));
        HostInboxActivity inbox = d.click("host_inbox_counter").await(HostInboxActivity.class, 5000);
        // The host inbox takes the channel id as "chat_id", not "conversation_id".
        assertEquals(cid, inbox.getIntent().getLongExtra("chat_id", 0));
        d.back().await(ChatActivity.class, 5000);
        d.click("toolbar");
        // The header opens the details as ChatDetailFragment in the chat's own frame.
        assertTrue(String.valueOf(shownFragment(d)), shownFragment(d) instanceof com.talronix.pepoandroid.fragments.ChatDetailFragment);
        assertTrue(d.texts().toString(), d.texts().stream().anyMatch(t -> t.startsWith("Ask me")));
    }

    /** In the details of Bob's channel she joined, Ann blocks Bob from his row in the members list: his row leaves it. */
    @Test
    public void blockAMemberFromTheDetailsTakesHimOffItsList() throws Exception {
        bobsChannel("Mountain hikes", "publicly");
        AppDriver d = annOpensBobsChannel("Mountain hikes");
        d.click("join_tv").click("join_chat_btn").click("okay_action").settle(2000).click("toolbar").settle(2000); // OK on the popup the join shows
        android.widget.ListView members = (android.widget.ListView) d.view("participants_list");
        // Two rows after the join: Bob the creator and Ann.
        assertEquals(2, members.getAdapter().getCount());
        d.longClick("Bob Ray").click("block").click("install_action").settle(2000);
        // The same adapter is counted again, so the blocked row was removed from the live list.
        assertEquals(1, members.getAdapter().getCount());
        // Screen.texts reads only the list's own rows, not the whole screen.
        assertTrue(com.talronix.pepoandroid.start.Screen.texts(members).toString(), !com.talronix.pepoandroid.start.Screen.texts(members).contains("Bob Ray"));
    }

    /** The same from the channel's list of all its members: Bob's row leaves that list. */
    @Test
    public void blockAMemberFromAllMembersTakesHimOffItsList() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        // With Bob and Ann this makes six members.
        for (int i = 0; i < 4; i++) server.api("1201555017" + i, "POST", "conversation/" + cid + "/join", "{}"); // more than the five the details list
        AppDriver d = annOpensBobsChannel("Mountain hikes");
        d.click("join_tv").click("join_chat_btn").click("okay_action").settle(2000).click("toolbar").settle(2000).click("more_users_view").settle(2000);
        // Bob's row is reached only through the full member list.
        assertTrue(d.texts().toString(), d.texts().contains("Bob Ray"));
        d.longClick("Bob Ray").click("block").click("install_action").settle(2000);
        assertTrue(d.texts().toString(), !d.texts().contains("Bob Ray"));
    }

    private static com.talronix.pepoandroid.pojos.chat.MessageData message(String json) throws Exception {
        // Builds the model straight from JSON, with no server or screen involved.
        return new com.talronix.pepoandroid.pojos.chat.MessageData(new JSONObject(json));
    }

    /** The chat list's rules: another's question and my post take their row types; a pending row (its temporary id) is replaced
     *  in place by the server's message (then found by its real id), not by an answer still pending; one unread marker at a time. */
    @Test
    public void chatListReplacesAPendingRowWithTheServersMessage() throws Exception {
        // A stored user_id of 1 makes messages with user_id 1 count as Ann's own.
        com.talronix.pepoandroid.helpers.AppGlobals.preferences.edit().putInt("user_id", 1).commit();
        com.talronix.pepoandroid.helpers.adapters.ChatMessageAdapter list = new com.talronix.pepoandroid.helpers.adapters.ChatMessageAdapter(new java.util.ArrayList<>(), 7);
        list.appendMessage(message("{\"id\":10,\"user_id\":2,\"kind\":\"content\",\"sub_kind\":\"question\",\"status\":\"active\"}"));
        Object pending = message("{\"id\":-55,\"user_id\":1,\"kind\":\"content\",\"sub_kind\":\"post\",\"status\":\"active\",\"content\":{\"text\":\"hi\"}}");
        list.appendMessage((com.talronix.pepoandroid.pojos.chat.MessageData) pending);
        // The codes the adapter gives another user's question (row 0) and Ann's own post (row 1).
        assertEquals(11, list.getItemViewType(0));
        assertEquals(0, list.getItemViewType(1));
        // Same temporary id -55 but hidden, as an answer that is still pending.
        com.talronix.pepoandroid.pojos.chat.MessageData stillPending = message("{\"id\":-55,\"user_id\":1,\"kind\":\"content\",\"status\":\"active\"}");
        stillPending.setHidden(true);
        list.replaceMessage(1, stillPending);
        // Identity, not equality: the replace call kept the original pending object.
        assertTrue(list.getItemAt(1) == pending);
        // The server's message carries the pending row's temporary id as device_message_id next to
        // its real id 12.
        com.talronix.pepoandroid.pojos.chat.MessageData posted = message("{\"id\":12,\"device_message_id\":-55,\"user_id\":1,\"kind\":\"content\",\"sub_kind\":\"post\",\"status\":\"active\"}");
        list.replaceMessage(1, posted);
        assertTrue(list.getItemAt(1) == posted);
        // After the swap the row is found by the real id only; the temporary id no longer matches
        // any row.
        assertEquals(1, list.indexOfMessage(12));
        assertEquals(-1, list.indexOfMessage(-55));
        list.insertUnreadMarker(1, 12, 0, 1);
        // A second marker call still leaves one marker: three rows are the two messages plus one
        // marker, now after both.
        list.insertUnreadMarker(3, 12, 0, 1);
        assertEquals(3, list.getItemCount());
        assertEquals(2, list.indexOfUnreadMarker());
    }

    /** The texts of the posts (not system rows) the chat list holds, top to bottom. */
    private static java.util.List<String> chatTexts(AppDriver d) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) d.view("recyclerView");
        // The cast assumes the chat list uses ChatMessageAdapter.
        com.talronix.pepoandroid.helpers.adapters.ChatMessageAdapter rows = (com.talronix.pepoandroid.helpers.adapters.ChatMessageAdapter) list.getAdapter();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++)
            if (rows.getItemAt(i) instanceof com.talronix.pepoandroid.pojos.chat.MessageData && !((com.talronix.pepoandroid.pojos.chat.MessageData) rows.getItemAt(i)).getKind().isSystemMessage())
                out.add(((com.talronix.pepoandroid.pojos.chat.MessageData) rows.getItemAt(i)).getText());
        return out;
    }

    /** Paging: a long channel opens at its newest page (20 posts); scrolling up pages the older ones in above them, all in the server's order. */
    @Test
    public void longChannelPagesOlderPostsInAboveInOrder() throws Exception {
        long cid = bobsChannel("Long talk", "publicly");
        // With the welcome post, the channel holds 26 posts in all.
        for (int i = 1; i <= 25; i++) bob("POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"m" + i + "\"},\"device_message_id\":\"d" + i + "\"}");
        AppDriver d = annOpensBobsChannel("Long talk");
        java.util.List<String> all = serverTexts(cid);
        // The first page is the newest 20: indices 6 to 25 of the server's list.
        assertEquals(all.subList(all.size() - 20, all.size()), chatTexts(d));
        d.swipe("recyclerView", 1500).settle(3000);
        // After the swipe up, the 6 older posts sit above the first page, in the server's order.
        assertEquals(all, chatTexts(d));
    }

    /** The heart in the chat faves the channel (server), the channel lists' Likes tab lists it; the heart again un-faves. */
    @Test
    public void faveChannelFromTheHeartListsItUnderLikes() throws Exception {
        long cid = bobsChannel("Mountain hikes", "publicly");
        AppDriver d = annOpensBobsChannel("Mountain hikes");
        d.click("favorite_heart").settle(2000).click("okay_action"); // OK on the "Added to your favourites" popup
        // One fave is Ann's; removing it later brings the array back to 0.
        assertEquals(1, server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("faves").length());
        // Back is pressed at most four times, stopping as soon as the channel list is on top; if
        // it never is, the Likes click fails.
        for (int i = 0; i < 4 && !(d.current() instanceof ChannelListActivity); i++) d.back();
        d.click("Likes").await("Mountain hikes", 5000);
        d.click("Mountain hikes").await(ChatActivity.class, 5000);
        // The settle lets the reopened chat load the heart in its faved state before it is tapped.
        d.settle(2000).click("favorite_heart").settle(2000);
        assertEquals(0, server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("faves").length());
    }
}
