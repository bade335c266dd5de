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

/** Channel creation, channel details and settings, members, invites (each job from the app's start). */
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

    /** The only channel the server holds. */
    private JSONObject channel() throws Exception {
        JSONObject convs = server.state().getJSONObject("convs");
        assertEquals(1, convs.length());
        return convs.getJSONObject(convs.keys().next());
    }

    @Test
    public void createChannel() throws Exception {
        AppDriver app = annWithFollowerBob();
        app.click("add_view").click("create_a_channel");
        app.type("chat_title_edit", "Jazz nights").type("chat_description_edit", "Live jazz talk");
        app.click("invite_view").click("Bob Ray").click("done");
        assertTrue(app.texts().contains("1 friend invited"));
        app.click("next_page").click("start_live_chat_button");
        ChatActivity chat = app.await(ChatActivity.class, 5000);
        JSONObject c = channel();
        assertEquals(c.getLong("id"), chat.getIntent().getLongExtra("conversation_id", 0));
        assertEquals("Jazz nights", c.getString("title"));
        assertEquals("Live jazz talk", c.getString("description"));
        assertEquals("jazz-nights", c.getString("permalink"));
        assertEquals(userId("Bob Ray"), c.getJSONArray("invited").getLong(0));
    }

    /** Ann starts a channel through the app (as in createChannel) and is in its chat. */
    private AppDriver annInChannel() {
        AppDriver app = annWithFollowerBob();
        app.click("add_view").click("create_a_channel").type("chat_title_edit", "Jazz nights").click("next_page").click("start_live_chat_button");
        app.await(ChatActivity.class, 5000);
        return app;
    }

    /** As annInChannel, then opens the channel's details from the chat's header. */
    private AppDriver annOnChannelDetails() { return annInChannel().click("toolbar"); }

    @Test
    public void editChannelDetails() throws Exception {
        AppDriver app = annOnChannelDetails();
        assertTrue(app.texts().contains("created by Ann Lee"));
        app.click("title").type("input_box", "Late jazz").click("save");
        app.click("description").type("input_box", "Cool sounds").click("save");
        assertTrue(app.texts().containsAll(java.util.List.of("Late jazz", "Cool sounds")));
        assertEquals("Late jazz", channel().getString("title"));
        assertEquals("Cool sounds", channel().getString("description"));
        app.click("add_tag").await("edit_tag_view", 5000); // a tag typed on the tags screen shows on the details at its Done
        app.type(((com.talronix.pepoandroid.customview.EditTag.EditTag) app.view("edit_tag_view")).getEditText(), "bebop").click("done");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("bebop")));
    }

    @Test
    public void archiveReopenDeleteChannel() throws Exception {
        AppDriver app = annOnChannelDetails();
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("Created on") && !t.endsWith("1970")));
        app.click("archive_view").click("archive_action");
        assertEquals("archived", channel().getString("status"));
        app.click("reopen_view");
        assertEquals("active", channel().getString("status"));
        app.click("delete_chat_view").click("delete_action");
        assertEquals("deleted", channel().getString("status"));
    }

    /** Ann changes the channel's link in its details; sharing the channel (here into Pepo itself) then sends the new link. */
    @Test
    public void shareChannelAfterItsLinkChanged() {
        AppDriver app = annOnChannelDetails();
        app.click("pencil").type("share_link", server.baseUrl() + "c/late-jazz").click("Done");
        org.robolectric.Shadows.shadowOf(app.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.click("share_icon").await(MessageCreationActivity.class, 5000);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("Join Jazz nights on Pepo " + server.baseUrl() + "c/late-jazz")));
    }

    /** Six others join; Ann opens all members from the details and removes Bob from the channel. */
    @Test
    public void membersRemoveOne() throws Exception {
        AppDriver app = annInChannel();
        long cid = channel().getLong("id");
        for (int i = 0; i < 6; i++) server.api(i == 0 ? BOB : "1555000300" + i, "POST", "conversation/" + cid + "/join", "{}");
        app.click("toolbar").click("more_users_view");
        app.longClick("Bob Ray").click("delete").click("install_action");
        assertEquals("[" + userId("Bob Ray") + "]", channel().getJSONArray("blocked").toString());
        assertTrue(!app.texts().contains("Bob Ray"));
    }

    /** Six others join while Ann is on her channel's details; once she renames it (the details load again), all members open from the details. */
    @Test
    public void allMembersAfterDetailsReload() throws Exception {
        AppDriver app = annOnChannelDetails();
        long cid = channel().getLong("id");
        for (int i = 0; i < 6; i++) server.api(i == 0 ? BOB : "1555000300" + i, "POST", "conversation/" + cid + "/join", "{}");
        app.click("title").type("input_box", "Late jazz").click("save");
        app.click("more_users_view");
        assertTrue(app.texts().toString(), app.texts().contains("Bob Ray"));
    }

    @Test
    public void invitePeople() throws Exception {
        AppDriver app = annOnChannelDetails();
        app.click("add_more_people_view").keyIn("search", "Bob").await("Bob Ray", 5000); // found by typing his name
        app.click("invite");
        assertEquals(userId("Bob Ray"), channel().getJSONArray("invited").getLong(0));
    }

    /** Ann's followers: Bob (she does not follow him) and Dan, her friend (they follow each other). Inviting Bob leaves Dan to "invite all" friends. */
    @Test
    public void inviteAFollowerNotAFriend() throws Exception {
        AppDriver app = annOnChannelDetails();
        server.api("15550004444", "POST", "user/update-profile", "{\"full_name\":\"Dan Fox\"}");
        server.api("15550004444", "POST", "user/" + userId("Ann Lee") + "/follow", "{}");
        server.api("12015550123", "POST", "user/" + userId("Dan Fox") + "/follow", "{}");
        app.click("add_more_people_view").await("Bob Ray", 5000);
        app.clickInRow("Bob Ray", "invite");
        assertEquals(userId("Bob Ray"), channel().getJSONArray("invited").getLong(0));
        assertTrue(app.view("invite_all_friends").isShown());
    }

    /** Ann adds a location to her channel from its details (searches the picker, picks one of the places found), then removes it. */
    @Test
    public void addAndRemoveChannelLocation() throws Exception {
        AppDriver app = annOnChannelDetails();
        app.click("location_layout").type("search", "park");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("Central Park", "Hyde Park")) && !app.texts().contains("Eiffel Tower"));
        app.click("Hyde Park");
        String place = channel().getString("placeId");
        assertEquals("Hyde Park", server.state().getJSONObject("entities").getJSONObject(place).getJSONObject("payload").getString("display_text"));
        assertEquals("Hyde Park", ((android.widget.TextView) app.view("location_text")).getText().toString());
        app.click("location_remove");
        assertEquals("", channel().getString("placeId"));
    }

    /** Ann, the host, lets only hosts post (guests' questions are then taken), stops taking questions and makes the channel private. */
    @Test
    public void hostSetsBroadcastModeQuestionsAndVisibility() throws Exception {
        AppDriver app = annOnChannelDetails();
        app.click("only_hosts_option");
        assertEquals(1, channel().getInt("broadcast"));
        assertEquals(1, channel().getInt("amaAllowed"));
        assertTrue(!shown(app, "request_co_host") && !shown(app, "co_host_access_requested") && !shown(app, "ask_question") && !shown(app, "share_story")); // a guest's options, not the host's
        app.click("accept_ama_toggle");
        assertEquals(0, channel().getInt("amaAllowed"));
        app.click("chat_type_view").click("private_type_cell").click("install_action");
        assertEquals("privately", channel().getString("visibility"));
    }

    private static boolean shown(AppDriver app, String id) {
        android.view.View v = app.find(id);
        return v != null && v.isShown();
    }

    /** Ann finds Bob's channel: as a guest its details offer no leave; once she joins, leave and report, not the host's archive, delete or inbox; she reports the channel, reports and blocks Bob, and leaves. */
    @Test
    public void memberReportsBlocksAndLeaves() throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        long cid = new JSONObject(server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Mountain hikes\",\"visibility\":\"publicly\"}}"))
                .getJSONObject("data").getJSONObject("conversation").getLong("id");
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("stream_view").click("searchComponent").type("search", "Mountain").submit("search").click("chats_tv").click("Mountain hikes");
        app.await(ChatActivity.class, 5000);
        app.click("toolbar"); // as a guest (not yet a member) there is nothing to leave, nor a host's action
        assertTrue(!shown(app, "leave_chat_view") && !shown(app, "archive_view") && !shown(app, "approve_requests_view"));
        app.back().click("join_tv").click("join_chat_btn").click("okay_action").click("toolbar"); // OK on the popup the join shows
        assertTrue(shown(app, "leave_chat_view") && shown(app, "report_abuse_view"));
        assertTrue(!shown(app, "archive_view") && !shown(app, "delete_chat_view") && !shown(app, "approve_requests_view"));
        app.click("report_abuse_view").click("install_action");
        assertEquals("conversation " + cid, server.state().getJSONArray("reports").getJSONObject(0).getString("kind") + " " + server.state().getJSONArray("reports").getJSONObject(0).getLong("id"));
        app.longClick("Bob Ray").click("report").click("install_action");
        assertEquals("user " + userId("Bob Ray"), server.state().getJSONArray("reports").getJSONObject(1).getString("kind") + " " + server.state().getJSONArray("reports").getJSONObject(1).getLong("id"));
        app.longClick("Bob Ray").click("block").click("install_action");
        assertEquals("[" + userId("Bob Ray") + "]", server.state().getJSONObject("users").getJSONObject(String.valueOf(userId("Ann Lee"))).getJSONArray("blocked").toString());
        app.click("leave_chat_view").click("install_action");
        assertEquals("[" + userId("Bob Ray") + "]", server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("members").toString());
    }

    /** Bob's channel has his photo as its picture; on Ann's empty home feed the channel suggested to her shows that picture. */
    @Test
    public void suggestedChannelShowsItsPicture() throws Exception {
        String photo = server.uploadPhoto(BOB, "lake.jpg", android.graphics.Color.rgb(40, 120, 200)); // 800 px wide, wider than the app's low-res width
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Mountain hikes\",\"visibility\":\"publicly\",\"image_url\":\"" + photo + "\"}}");
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.await("Mountain hikes", 5000);
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) app.settle(3000).view("main_image")).getDrawable();
        android.graphics.Bitmap shown = d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
        assertTrue("no picture: " + d, shown != null);
        int px = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2); // the photo's blue (40, 120, 200)
        assertTrue(Integer.toHexString(px), Math.abs(android.graphics.Color.red(px) - 40) < 10 && Math.abs(android.graphics.Color.blue(px) - 200) < 10);
    }
}
