package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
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

/** From the app's start: composing posts, message detail, replies, reactions, notify. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class MessageTest {
    private static final String ANN = "2015550123";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    /** Each test is a new app, but the support library's LocalBroadcastManager singleton outlives it in the sandbox: without
     *  this, the next test's broadcasts (same message ids) reach this test's screens. */
    @After public void stopServer() throws Exception {
        server.stop();
        java.lang.reflect.Field one = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        one.setAccessible(true);
        one.set(null, null);
    }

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

    /** "+" -> Share a story, text with a tag, Next, "Post in" -> the channel, Post: home again, the post on the server. */
    @Test
    public void shareAStory() throws Exception {
        AppDriver app = signUp();
        long cid = channel("Hikers");
        app.click("add_view").click("share_a_story").click("gallery_icon").await(CameraActivity.class, 5_000); // its gallery button: the gallery, not the camera
        assertTrue(((CameraActivity) app.current()).getSupportFragmentManager().findFragmentById(com.talronix.production.R.id.home_layout) instanceof com.talronix.pepoandroid.fragments.GalleryAlbumsFragment);
        app.back().await(MessageCreationActivity.class, 5_000);
        app.type("edit_text", "A walk up the hill today #hiking https://trails.example/hill-walk").settle(2000);
        assertTrue(app.texts().toString(), app.texts().contains("trails.example")); // the link's preview (process-link)
        app.click("next_page");
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("hiking "))); // the tag suggested by suggest-tags
        app.click("post_in_channel_tv").click("Hikers");
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("Hikers "))); // "Post in" shows the chosen channel
        app.click("post").settle(3000).click("close_iv"); // the "Your story was posted" share popup, closed
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(server.state().getJSONObject("msgs").toString(), server.state().getJSONObject("msgs").toString().contains("A walk up the hill today"));
        app.click("My posts");
        Spanned post = (Spanned) ((TextView) app.usable("A walk up the hill today #hiking https://trails.example/hill-walk")).getText();
        assertEquals(1, post.getSpans(post.toString().indexOf("https"), post.length(), ClickableSpan.class).length); // the link posted as its include: tappable
    }

    /** A link typed in the composer is marked by its colour alone: drawn in the app's link colour, not underlined. */
    @Test
    public void typedLinkIsColouredNotUnderlined() throws Exception {
        AppDriver app = signUp();
        app.click("add_view").click("share_a_story").click("gallery_icon").await(CameraActivity.class, 5_000);
        app.back().await(MessageCreationActivity.class, 5_000);
        app.type("edit_text", "See https://trails.example/hill-walk").settle(2000);
        TextView field = (TextView) app.view("edit_text");
        Spanned text = (Spanned) field.getText();
        com.talronix.pepoandroid.pojos.mention.MentionLinkSpan[] links = text.getSpans(0, text.length(), com.talronix.pepoandroid.pojos.mention.MentionLinkSpan.class);
        assertEquals(1, links.length);
        android.text.TextPaint paint = new android.text.TextPaint();
        paint.linkColor = field.getLinkTextColors().getColorForState(field.getDrawableState(), 0); // as the field draws it
        links[0].updateDrawState(paint);
        assertEquals(app.current().getResources().getColor(com.talronix.production.R.color.color_30b3c5), paint.getColor());
        assertTrue(!paint.isUnderlineText());
    }

    /** A story typed (its draft saved) and the composer closed: its draft's tags broadcast has no listener left. */
    @Test
    public void closedComposerListensNoMore() throws Exception {
        AppDriver app = signUp();
        app.click("add_view").click("share_a_story").type("edit_text", "Fresh snow on the pass");
        app.click("close_view").settle(2000);
        assertEquals(MainActivity.class, app.current().getClass());
        java.lang.reflect.Field actions = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        java.util.Set<?> left = ((java.util.Map<?, ?>) actions.get(android.support.v4.content.LocalBroadcastManager.getInstance(app.app()))).keySet();
        assertTrue(left.toString(), left.stream().noneMatch(a -> a.toString().startsWith("message_create_tags_update_")));
    }

    private static final String BOB = "12015550124", CARL = "12015550125";

    /** Bob starts a public channel, Ann (the app's user) joins it, Bob posts text there: {channel id, message id}. */
    private long[] bobPosts(String title, String text) throws Exception {
        long cid = data(server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"" + title + "\"}}")).getJSONObject("conversation").getLong("id");
        data(server.api("1" + ANN, "POST", "conversation/" + cid + "/join", "{}"));
        String body = "{\"content_type\":\"text\",\"sub_kind\":\"post\",\"device_message_id\":\"d1\",\"content\":{\"text\":\"" + text + "\"}}";
        return new long[] {cid, data(server.api(BOB, "POST", "conversation/" + cid + "/post-message", body)).getJSONArray("messages").getJSONObject(0).getLong("id")};
    }

    /** Rules: a question shorter than ama_post_min_char (5) keeps Next off and shows "min 5"; a longer one posts as a question.
     *  In her own channel, her question's row shows Bob's reaction (the row is bound whole). */
    @Test
    public void askAQuestion() throws Exception {
        AppDriver app = signUp();
        long cid = channel("Hikers");
        app.click("add_view").click("ask_a_question").type("edit_text", "Hi?");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("5")));
        assertTrue(!app.view("next_page").isEnabled());
        app.type("edit_text", "Which trail is best in May?");
        assertTrue(app.view("next_page").isEnabled());
        app.click("next_page").click("post_in_channel_tv").click("Hikers").click("post").settle(3000);
        assertEquals(MainActivity.class, app.current().getClass());
        String msgs = server.state().getJSONObject("msgs").toString();
        assertTrue(msgs, msgs.contains("Which trail is best in May?") && msgs.contains("question"));
        app.click("close_iv"); // the "Your question was posted in" popup's close
        org.json.JSONArray ids = server.state().getJSONObject("convs").getJSONObject(String.valueOf(cid)).getJSONArray("msgIds");
        data(server.api(BOB, "POST", "conversation/" + cid + "/join", "{}"));
        data(server.api(BOB, "POST", "message/" + ids.getLong(ids.length() - 1) + "/post-reaction", "{\"display_text\":\"+1\",\"status\":1}"));
        app.click("stream_view").click("Hosting").await("Hikers", 5_000);
        app.click("Hikers").await(ChatActivity.class, 5_000);
        assertTrue(app.settle(2000).texts().toString(), app.texts().contains("1 reaction  (PepoTextView)"));
    }

    /** Bob's post in the feed, "Reply" opens its detail screen; the reply box opens the replies page, a typed reply posts. */
    @Test
    public void messageDetailAndReply() throws Exception {
        AppDriver app = signUp();
        bobPosts("Lakes", "Sunrise over the lake");
        app.launch();
        app.await("Sunrise over the lake", 10_000);
        app.click("add_reply_ll").await(MessageDetailActivity.class, 5_000);
        app.await("add_reaction_ll", 5_000); // the reactions row of a post without reactions
        app.click("type_reply_ll").type("reply_edit_text", "Lovely colours").click("send_button").settle(3000);
        assertTrue(server.state().getJSONObject("msgs").toString().contains("Lovely colours"));
    }

    /** Another app sends text/plain to the launcher: the composer opens with the text; posted to a channel. */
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

    /** Opens Bob's post from the home feed in its detail screen. */
    private AppDriver openDetail(AppDriver app, String text) {
        app.launch();
        app.await(text, 10_000);
        app.click("add_reply_ll").await(MessageDetailActivity.class, 5_000);
        return app;
    }

    /** The phone turns on a post's page opened from the home feed: back is home again, with no chat opened on top. */
    @Test
    public void detailTurnedBackIsHome() throws Exception {
        AppDriver app = signUp();
        bobPosts("Lakes", "Sunrise over the lake");
        openDetail(app, "Sunrise over the lake").settle(2000);
        app.current().recreate(); // the phone turned: the screen is made again from its saved state
        app.settle(2000).back().settle(2000);
        assertEquals(MainActivity.class, app.current().getClass());
    }

    /** Bob reacts to his post; in its detail the reactions count opens the reactors screen listing Bob; his name opens his profile. */
    @Test
    public void seeWhoReacted() throws Exception {
        AppDriver app = signUp();
        long[] ids = bobPosts("Lakes", "Sunrise over the lake");
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        data(server.api(BOB, "POST", "message/" + ids[1] + "/post-reaction", "{\"display_text\":\"wow\",\"status\":1}"));
        openDetail(app, "Sunrise over the lake").click("all_reactions").await(MessageReactorsActivity.class, 5_000);
        app.await("Bob Ray", 5_000);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("wow"))); // its reaction's tab
        assertTrue(app.texts().toString(), !app.texts().contains("No reactions yet")); // the first page names its reaction: no "none" notice
        app.click("Bob Ray").await(UserProfileActivity.class, 5_000);
    }

    /** Ann picks Carl in the post's notify screen and sends: "1 notified", Carl has the notification. */
    @Test
    public void notifyMembers() throws Exception {
        AppDriver app = signUp();
        long[] ids = bobPosts("Lakes", "Sunrise over the lake");
        server.api(CARL, "POST", "user/update-profile", "{\"full_name\":\"Carl Poe\"}");
        data(server.api(CARL, "POST", "conversation/" + ids[0] + "/join", "{}"));
        openDetail(app, "Sunrise over the lake").click("ellipsize_iv").click("msg_notify_users");
        app.await("Carl Poe", 5_000);
        app.click("Carl Poe").click("app_bar_next").settle(2000);
        assertTrue(server.state().getJSONObject("notifs").toString().contains("wants you to see a post"));
        android.view.View toast = org.robolectric.shadows.ShadowToast.getLatestToast().getView(); // the app's green toast
        assertEquals("1 notified", ((android.widget.TextView) toast.findViewById(com.talronix.production.R.id.text)).getText().toString());
    }

    /** Ann edits her own post from its detail screen; the server holds the new text. */
    @Test
    public void editMyPost() throws Exception {
        AppDriver app = signUp();
        long cid = channel("Hikers");
        data(server.api("1" + ANN, "POST", "conversation/" + cid + "/post-message", "{\"content_type\":\"text\",\"sub_kind\":\"post\",\"device_message_id\":\"a1\",\"content\":{\"text\":\"Trail is closed\"}}"));
        app.launch().click("My posts").await("Trail is closed", 5_000);
        app.click("add_reply_ll").await(MessageDetailActivity.class, 5_000);
        app.click("ellipsize_iv").click("edit_message").await(MessageCreationActivity.class, 5_000);
        assertEquals("Trail is closed", ((android.widget.TextView) app.view("edit_text")).getText().toString());
        app.type("edit_text", "Trail is open again").click("next_page").click("post").settle(3000);
        String msgs = server.state().getJSONObject("msgs").toString();
        assertTrue(msgs, msgs.contains("Trail is open again") && !msgs.contains("Trail is closed"));
    }

    /** Media, from the gallery: the reply bar's gallery button opens the phone's gallery, not the camera; a photo, a caption, and the reply is posted with it; the photo shows in its row and a tap opens the reply. */
    @Test
    public void replyWithGalleryPhoto() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(MediaTest.PhoneMediaStore.class, "media");
        AppDriver app = signUp();
        bobPosts("Lakes", "Sunrise over the lake");
        org.robolectric.Shadows.shadowOf(app.app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaTest.addGalleryPhoto(app, "IMG_0003.jpg");
        openDetail(app, "Sunrise over the lake").click("type_reply_ll").click("gallery_icon_out").await(CameraActivity.class, 5_000); // the keyboard is down: the bar shows its own camera and gallery buttons
        app.click("Camera").click("gallery_album_picture").await("caption", 5_000);
        app.keyIn("caption", "From my camera roll").click("send").await(MessageDetailActivity.class, 5_000);
        app.settle(3000);
        JSONObject msgs = server.state().getJSONObject("msgs"), reply = null;
        for (String id : msgs.keySet()) if (msgs.getJSONObject(id).optLong("parent") > 0) reply = msgs.getJSONObject(id);
        assertTrue(msgs.toString(), reply != null && reply.getJSONObject("content").getString("text").equals("From my camera roll"));
        assertEquals(1, reply.getJSONObject("content").getJSONArray("attachments").length());
        // The photo, wider than the low-res width (480 px), shows in the reply's row; a tap on it opens the reply's own page.
        android.widget.ImageView image = (android.widget.ImageView) app.usable("reply_image");
        assertTrue(String.valueOf(image.getDrawable()), image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        android.app.Activity detail = app.current();
        app.click("reply_image").await(MessageDetailActivity.class, 5_000);
        assertTrue(app.current() != detail && app.current().getIntent().getBooleanExtra("read_only", false));
    }

    /** With one channel of hers, "Post in" suggests it, and no "No channels to show yet." beside it. */
    @Test
    public void postInSuggestsHerChannel() throws Exception {
        AppDriver app = signUp();
        channel("Hikers");
        app.click("add_view").click("share_a_story").type("edit_text", "Fresh snow on the pass").click("next_page").click("post_in_channel_tv").await("Hikers", 5_000);
        assertTrue(app.texts().toString(), app.texts().stream().noneMatch(t -> t.startsWith("No channels to show yet.")));
    }

    /** Rules: an empty story keeps Next off; a post takes at most PostLimitsConfig's 5 tags. */
    @Test
    public void composerLimits() throws Exception {
        AppDriver app = signUp();
        channel("Hikers");
        app.click("add_view").click("share_a_story");
        assertTrue(!app.view("next_page").isEnabled());
        app.type("edit_text", "Fresh snow on the pass").click("next_page").click("tags_parent_rl");
        assertTrue(app.texts().toString(), app.texts().contains("Add up to 5 tags to your message"));
        app.type(((com.talronix.pepoandroid.customview.EditTag.EditTag) app.view("edit_tag_view")).getEditText(), "trail1,trail2,trail3,trail4,trail5,trail6,");
        app.click("done").click("post_in_channel_tv").click("Hikers").click("post").settle(3000);
        String tags = server.state().getJSONObject("tags").toString();
        assertTrue(tags, tags.contains("trail5") && !tags.contains("trail6"));
    }
}
