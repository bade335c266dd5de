package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.helpers.ViewModel.SecretChannelsCountHolder;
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

/** The home screen: the home feed, my posts, feed card actions, the "+" menu, channel lists, deep links; from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class HomeTest {
    static final String BOB = "15550002222", ANN = "12015550123";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** Bob's public channel with one post; returns the channel id. */
    private long bobPosts(String title, String text) throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        return channelWithPost(BOB, title, text);
    }

    /** A public channel of the user with this phone, with one post by them; returns the channel id. */
    private long channelWithPost(String phone, String title, String text) throws Exception {
        long cid = data(server.api(phone, "POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\",\"visibility\":\"publicly\"}}"))
                .getJSONObject("conversation").getLong("id");
        post(phone, cid, text);
        return cid;
    }

    private void post(String phone, long cid, String text) {
        server.api(phone, "POST", "conversation/" + cid + "/post-message", "{\"content\":{\"text\":\"" + text + "\"},\"device_message_id\":\"" + text.hashCode() + "\"}");
    }

    private static JSONObject data(String answer) throws Exception { return new JSONObject(answer).getJSONObject("data"); }

    private AppDriver signedUp() {
        return AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
    }

    /** An empty feed suggests Bob's channel; Join, then re-tapping Home lists his post. */
    @Test
    public void homeFeedJoinFromWidgetThenShowsChannelPosts() throws Exception {
        long cid = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        app.await("Jazz Club", 5_000);
        app.click("action_button"); // Join on the channel-suggestion widget
        assertTrue(server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("members").length() == 2);
        app.click("home_view"); // re-tapping Home fetches the latest feed
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("Bob Ray", "Hello jazz fans  (EmojiTextView)")));
    }

    /** Turning the phone on the home screen keeps one feed, with its posts. */
    @Test
    public void homeFeedKeptWhenThePhoneTurns() throws Exception {
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        server.api(ANN, "POST", "conversation/" + jazz + "/join", "{}");
        app.click("home_view").await("Hello jazz fans", 5_000);
        app.current().recreate(); // the phone turned: the screen is made again from its saved state
        app.settle().await("Hello jazz fans", 5_000);
        assertEquals(app.texts().toString(), 1, java.util.Collections.frequency(app.texts(), "Feed")); // one home screen, not two stacked
    }

    /** A post pushed by the socket refreshes the feed at its top; re-tapping Home fetches one that no push announced. */
    @Test
    public void homeFeedTakesPushedPost() throws Exception {
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        channelWithPost(BOB, "Blues Bar", "Blues tonight");
        AppDriver app = signedUp();
        server.api(ANN, "POST", "conversation/" + jazz + "/join", "{}");
        app.click("home_view").await("Hello jazz fans", 5_000);
        post(BOB, jazz, "Second set tonight");
        app.await("Second set tonight", 5_000);
        server.api(ANN, "POST", "user/" + userId("Bob Ray") + "/follow", "{}"); // Bob's posts elsewhere now reach Ann's feed
        app.click("home_view").await("Blues tonight", 5_000); // re-tapping Home fetches the latest page
    }

    private long userId(String name) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (String id : users.keySet()) if (name.equals(users.getJSONObject(id).optString("name"))) return Long.parseLong(id);
        throw new AssertionError("no user " + name);
    }

    /** Scrolling to the end loads the older page; a post arriving meanwhile shows the "new posts" bar, which brings it up top. */
    @Test
    public void feedPagesOnAtTheEndAndShowsNewPostsBar() throws Exception {
        long jazz = bobPosts("Jazz Club", "Post 0");
        for (int i = 1; i <= 24; i++) post(BOB, jazz, "Post " + i); // 25 posts: more than the server's page of 20
        AppDriver app = signedUp();
        server.api(ANN, "POST", "conversation/" + jazz + "/join", "{}");
        app.click("home_view").await("Post 24", 5_000);
        for (int i = 0; i < 30 && app.find("Post 0") == null; i++) app.swipe("recyclerView", -600);
        app.await("Post 0", 5_000);
        post(BOB, jazz, "Fresh news");
        assertEquals("New post", ((android.widget.TextView) app.await("post_update_tv", 5_000)).getText().toString());
        app.click("post_update_tv").await("Fresh news", 5_000);
    }

    /** Pulling the feed down fetches the latest page. */
    @Test
    public void pullToRefreshFetchesLatestFeed() throws Exception {
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        server.api(ANN, "POST", "conversation/" + jazz + "/join", "{}");
        assertTrue(app.settle().find("Hello jazz fans") == null);
        app.swipe("swipeLayout", 600).await("Hello jazz fans", 5_000);
    }

    /** A card's options hide the post (Unhide undoes it) or the channel, and report the post. */
    @Test
    public void feedCardHideUndoAndReport() throws Exception {
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        server.api(ANN, "POST", "conversation/" + jazz + "/join", "{}");
        app.click("home_view").await("Hello jazz fans", 5_000);
        app.click("add_text_reaction_ll").type("input_box", "so smooth").click("post").settle(2000); // a text reaction from the card
        assertTrue(server.state().getJSONObject("msgs").toString(), server.state().getJSONObject("msgs").toString().contains("so smooth"));
        app.click("feed_drop_down_img").click("options_hide_post").await("You hid this post", 5_000);
        assertEquals(0, data(server.api(ANN, "GET", "feed", null)).getJSONArray("feed_contents").length());
        app.click("unhide_tv").await("Hello jazz fans", 5_000);
        assertEquals(1, data(server.api(ANN, "GET", "feed", null)).getJSONArray("feed_contents").length());
        app.click("feed_drop_down_img").click("options_hide_channel").await("You hid this channel Jazz Club.", 5_000);
        assertEquals(0, data(server.api(ANN, "GET", "feed", null)).getJSONArray("feed_contents").length());
        app.click("unhide_tv").click("feed_drop_down_img").click("options_report").click("install_action");
        assertEquals("message", server.state().getJSONArray("reports").getJSONObject(0).getString("kind"));
    }

    /** A channel removed from the suggestions widget leaves it, and the server suggests it no more. */
    @Test
    public void suggestionWidgetRemovesAChannel() throws Exception {
        bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        app.await("Jazz Club", 5_000);
        app.click("remove_button").settle();
        assertTrue(app.texts().toString(), !app.texts().contains("Jazz Club"));
        assertEquals(0, data(server.api(ANN, "GET", "feed", null)).getJSONArray("feed_contents").length());
    }

    /** An engagement card is dismissed with its remove button and the server brings it no more; a tap on one follows its go_to. */
    @Test
    public void engagementCardDismissedAndFollowed() throws Exception {
        server.addEngagementCard(card("Welcome to Pepo", null));
        AppDriver app = signedUp();
        app.await("Welcome to Pepo", 5_000);
        app.click("remove_button");
        assertTrue(app.texts().toString(), !app.texts().toString().contains("Welcome to Pepo"));
        assertEquals(0, data(server.api(ANN, "GET", "feed", null)).getJSONArray("feed_contents").length());
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        server.addEngagementCard(card("Meet the Jazz Club", "{\"g\":\"c\",\"c\":" + jazz + "}"));
        app.swipe("swipeLayout", 600).await("Meet the Jazz Club", 5_000); // the next load brings the new card, not the dismissed one
        assertTrue(app.texts().toString(), !app.texts().toString().contains("Welcome to Pepo"));
        app.click("Meet the Jazz Club");
        assertEquals(jazz, app.await(ChatActivity.class, 5_000).getIntent().getLongExtra("conversation_id", 0));
    }

    /** An engagement_cards row with this heading and go_to (null: none), on a background image. */
    private String card(String heading, String goTo) {
        return "{\"payload\":{\"heading\":\"" + heading + "\"},\"go_to\":" + goTo + ",\"image\":{\"image_url\":\"" + server.baseUrl() + "card.jpg\",\"width\":1000,\"height\":400}}";
    }

    /** A channel's link, opened from outside the app, resolves through where-to-go and opens its chat. */
    @Test
    public void channelLinkOpensItsChat() throws Exception {
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        app.open(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(server.baseUrl() + "c/jazz-club")).setClass(app.app(), InitActivity.class));
        assertEquals(jazz, app.await(ChatActivity.class, 5_000).getIntent().getLongExtra("conversation_id", 0));
    }

    /** The My posts tab lists the user's own post. */
    @Test
    public void myPostsTabListsMyPost() throws Exception {
        AppDriver app = signedUp();
        channelWithPost(ANN, "Ann's Corner", "My first post");
        app.click("My posts");
        app.await("My first post", 5_000);
    }

    /** My channels lists a joined channel (joined elsewhere while the list is open: the socket's activities push brings it),
     *  Hosting the user's own; a card opens the chat; report a channel. */
    @Test
    public void channelListsShowJoinedAndHostedChannels() throws Exception {
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        channelWithPost(ANN, "Ann Corner", "My first post");
        app.click("stream_view");
        server.api(ANN, "POST", "conversation/" + jazz + "/join", "{}");
        app.await("Jazz Club", 5_000);
        assertTrue(app.texts().toString(), app.texts().contains("Ann Corner"));
        app.click("Hosting");
        app.await("Ann Corner", 5_000);
        app.click("Ann Corner");
        assertEquals("ChatActivity", app.current().getClass().getSimpleName());
        for (int i = 0; i < 3 && !(app.current() instanceof ChannelListActivity); i++) app.back();
        app.click("My channels").longClick("Jazz Club").click("more_options").click("report").click("install_action");
        assertEquals(jazz, server.state().getJSONArray("reports").getJSONObject(0).getLong("id"));
    }

    /** A push's data {"g":"ms"} opens the secret channels list; {"g":"c"} opens the chat it names. */
    @Test
    public void pushDataOpensSecretChannelsAndChat() throws Exception {
        long jazz = bobPosts("Jazz Club", "Hello jazz fans");
        AppDriver app = signedUp();
        long secret = data(server.api(BOB, "GET", "user/" + userId("Ann Lee") + "/get-secret-message-details", null)).getLong("conversation_id");
        post(BOB, secret, "psst");
        app.click("home_view"); // any answer carries the server's counts
        assertEquals(1, SecretChannelsCountHolder.getInstance().getUnreadCount());
        app.open(new android.content.Intent(app.app(), MainActivity.class).putExtra("data", "{\"g\":\"ms\"}"));
        app.await("Secrets", 5_000);
        app.await("by Bob Ray", 5_000); // Bob's secret message to Ann
        assertEquals(0, SecretChannelsCountHolder.getInstance().getUnreadCount()); // seen: cleared, and the server told
        assertEquals(0, data(server.api(ANN, "GET", "feed", null)).getInt("secret_channels_unread"));
        assertEquals(secret, app.click("by Bob Ray").await(ChatActivity.class, 5_000).getIntent().getLongExtra("conversation_id", 0)); // its row opens it
        app.back();
        app.open(new android.content.Intent(app.app(), MainActivity.class).putExtra("data", "{\"g\":\"c\",\"c\":" + jazz + "}"));
        assertEquals("ChatActivity", app.current().getClass().getSimpleName());
    }

    /** The toolbar's start-chat button opens the secret channels list. */
    @Test
    public void startChatButtonOpensSecretChannels() {
        AppDriver app = signedUp().click("startChatComponent");
        app.await("Secrets", 5_000);
        app.back(); // left again: the list stops hearing the unread count (kept across tests in this JVM)
    }

    /** Share a story, "Post in": Ann has 25 channels; a scroll whose next-page request fails (no network) leaves later scrolls able to load it. */
    @Test
    public void postInChannelsNextPageAfterAFailedRequest() throws Exception {
        AppDriver app = signedUp();
        for (int i = 10; i < 35; i++) server.api(ANN, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Club " + i + "\"}}");
        app.click("add_view").click("share_a_story").type("edit_text", "A story about the jazz club last night").click("next_page").click("post_in_channel_tv");
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) app.await("channel_selection_recylcer_view", 5_000);
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(25, app.scrollPastAFailedRequest(list));
    }

    /** The "+" menu opens the question, story, spotlight and channel-creation screens. */
    @Test
    public void plusMenuOpensEachCreateScreen() {
        AppDriver app = signedUp();
        String[][] items = {{"ask_a_question", "MessageCreationActivity"}, {"share_a_story", "MessageCreationActivity"},
                {"spotlight_now", "SpotlightCreationActivity"}, {"create_a_channel", "ChannelCreationActivity"}};
        for (String[] item : items) {
            app.click("add_view").click(item[0]);
            assertEquals(item[1], app.current().getClass().getSimpleName());
            while (!(app.current() instanceof MainActivity)) app.back();
        }
    }
}
