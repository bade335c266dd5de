package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Profiles and account settings, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ProfileTest {
    private static final String BOB = "15550002222";
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** The server's id of the user with this name. */
    private long idOf(String name) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            if (u.getString("name").equals(name)) return u.getLong("id");
        }
        throw new AssertionError("no user " + name);
    }

    /** My profile from the Profile tab, then a follower's profile from my followers list. */
    @Test
    public void viewsMyProfileAndAFollowersProfile() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Stone\",\"bio\":\"Hiker\"}");
        server.api(BOB, "POST", "user/" + idOf("Ann Lee") + "/follow", "{}");

        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.await("followers_count", 5_000);
        List<String> mine = app.texts();
        assertTrue(mine.toString(), mine.containsAll(List.of("Ann Lee", "1 followers", "0 following", "Edit profile")));
        assertFalse(mine.toString(), mine.contains("Follow") || mine.contains("Follows you"));

        app.click("followers_count").click("Bob Stone").await(UserProfileActivity.class, 5_000);
        app.await("Hiker", 5_000);
        List<String> his = app.texts();
        assertTrue(his.toString(), his.containsAll(List.of("Bob Stone", "Hiker", "0 followers", "1 following", "Follow")));
        assertFalse(his.toString(), his.contains("Edit profile"));
    }

    /** The server's user record with this name. */
    private JSONObject user(String name) throws Exception {
        return server.state().getJSONObject("users").getJSONObject(String.valueOf(idOf(name)));
    }

    /** Ann signed up, Bob follows her; Ann on Bob's profile, reached from her followers list. */
    private AppDriver annOnBobsProfile() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Stone\",\"bio\":\"Hiker\"}");
        server.api(BOB, "POST", "user/" + idOf("Ann Lee") + "/follow", "{}");
        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.await("followers_count", 5_000);
        app.click("followers_count").click("Bob Stone").await(UserProfileActivity.class, 5_000);
        app.await("Hiker", 5_000);
        return app;
    }

    /** Follow and unfollow a user who follows me; the counts and the server follow. */
    @Test
    public void followsAndUnfollowsAUser() throws Exception {
        AppDriver app = annOnBobsProfile();
        assertTrue(app.texts().toString(), app.texts().contains("Follows you"));
        app.click("follow").settle();
        assertEquals("[" + idOf("Bob Stone") + "]", user("Ann Lee").getJSONArray("followees").toString());
        app.click("friends").click("unfollow_action").settle();
        assertEquals("[]", user("Ann Lee").getJSONArray("followees").toString());
    }

    /** Ann signed up, on her profile's editor. */
    private AppDriver annEditingHerProfile() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.await("Edit profile", 5_000);
        app.click("Edit profile").await("editable_name", 5_000);
        return app;
    }

    /** The back key leaves the editor (nothing changed) for my profile. */
    @Test
    public void backLeavesTheEditor() throws Exception {
        AppDriver app = annEditingHerProfile();
        app.back().await("Edit profile", 5_000);
        assertTrue(app.texts().toString(), app.find("editable_name") == null);
    }

    /** Edit my name and bio; the server and my profile show them. */
    @Test
    public void editsMyProfile() throws Exception {
        AppDriver app = annEditingHerProfile();
        app.type("editable_name", "Ann Marie").type("editable_bio", "Painter").click("save");
        assertEquals("Painter", user("Ann Marie").getString("bio"));
        app.await("Painter", 5_000);
        assertTrue(app.texts().toString(), app.texts().contains("Ann Marie"));
    }

    /** The cover: a tap on the editor's cover opens the gallery; a cover from the server's backgrounds shows in the cropper; Save uploads it as her cover. */
    @Test
    public void changesMyProfileCover() throws Exception {
        server.uploadPhoto(BOB, "sky.jpg", android.graphics.Color.rgb(40, 120, 200)); // listed among the server's backgrounds
        AppDriver app = annEditingHerProfile();
        app.await("edited_chat_cover_image", 5_000); // the cover's cropper, shown over the cover photo
        app.press("edited_chat_cover_image").await(GalleryActivity.class, 5_000);
        app.click(((android.widget.GridView) app.await("images", 5_000)).getChildAt(1)); // the "Pepo cover" tile
        app.click(((android.widget.GridView) app.await("pepo_covers_grid_view", 5_000)).getChildAt(7)); // after the app's own 7: the server's
        app.await("drag_to_reposition", 5_000);
        assertTrue(((android.widget.ImageView) app.view("edited_chat_cover_image")).getDrawable() != null);
        app.click("save").await("Edit profile", 10_000);
        String cover = user("Ann Lee").getString("cover");
        assertTrue(cover, cover.endsWith("/tmp_cover.jpg"));
        byte[] served = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(cover)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body();
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(served, 0, served.length);
        assertEquals("800x400", saved.getWidth() + "x" + saved.getHeight()); // the whole photo fills the 2:1 cover
    }

    /** The name rule (2 to 40 characters, from the server): a 1-letter name is not sent, a valid one is. */
    @Test
    public void nameMustPassTheServersRule() throws Exception {
        AppDriver app = annEditingHerProfile();
        app.type("editable_name", "A").click("save");
        assertEquals("Ann Lee", user("Ann Lee").getString("name"));
        app.click("Edit profile").await("editable_name", 5_000);
        app.type("editable_name", "Al").click("save");
        assertEquals("Al", user("Al").getString("name"));
    }

    /** The phone's geocoder, as a device's: the fix it is given lies in Paris, France. */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class GeocoderInParis {
        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address a = new android.location.Address(java.util.Locale.US);
            a.setLocality("Paris");
            a.setCountryName("France");
            return List.of(a);
        }
    }

    /** The city, from the phone's location: the picker lists popular cities before Ann types and shows her current city (the fix
     *  resolved by the server); typing replaces the list with the cities found; she picks her current city and saves it. */
    @Test
    @Config(shadows = GeocoderInParis.class)
    public void picksHerCurrentCity() throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager gps = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.34);
        org.robolectric.Shadows.shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        org.robolectric.Shadows.shadowOf(gps).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        AppDriver app = annEditingHerProfile();
        app.click("location_section").await("London", 10_000);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Popular cities", "New York", "London")));
        assertEquals("Paris", ((android.widget.TextView) app.view("current_location_text")).getText().toString());
        app.type("search", "ber");
        assertTrue(app.texts().toString(), app.texts().contains("Berlin") && !app.texts().contains("New York") && !app.texts().contains("Popular cities"));
        app.click("current_location_block").click("save");
        assertEquals("Paris", user("Ann Lee").getString("cityText"));
    }

    /** Visibility: each choice is saved as the value the app sends (everyone, my_followees, none). */
    @Test
    public void visibilityChoicesAreSaved() throws Exception {
        AppDriver app = annEditingHerProfile();
        com.facebook.login.LoginManager.loginToken = "fb-token-ann";
        app.click("fb_login_button"); // the choice is offered once Facebook is connected
        com.facebook.login.LoginManager.loginToken = null;
        String[][] choices = {{"only_people_i_follow_btn", "my_followees"}, {"hide_for_everyone_btn", "none"}, {"everyone_btn", "everyone"}};
        for (String[] c : choices) {
            tapLink(app, "who_can_see_facebook"); // "People who can see ...: Everyone" - its choice opens the options
            app.click(c[0]).click("save");
            assertEquals(c[0], c[1], user("Ann Lee").getString("fbVisibility"));
            app.click("Edit profile").await("editable_name", 5_000);
        }
    }

    /** A finger on the link at the end of this text (the words after its colon), if a user can see it. */
    private static void tapLink(AppDriver app, String id) {
        android.widget.TextView link = (android.widget.TextView) app.usable(id);
        int at = link.getText().toString().indexOf(':') + 3;
        android.text.Layout layout = link.getLayout();
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        float y = link.getTotalPaddingTop() + (layout.getLineTop(layout.getLineForOffset(at)) + layout.getLineBottom(layout.getLineForOffset(at))) / 2f;
        app.press(link, x, y);
    }

    /** A social link added in the editor's dialog is saved on the server. */
    @Test
    public void addsASocialLink() throws Exception {
        AppDriver app = annEditingHerProfile();
        app.click("instagram").type("editable_et", "ann.paints").click("save_action");
        assertEquals("ann.paints", user("Ann Lee").getJSONObject("links").getString("instagram_username"));
        assertFalse(app.dialog() != null && app.dialog().isShowing());
    }

    /** Ann signed up, on her account settings (from her profile). */
    private AppDriver annInSettings() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.click("settings").await(ProfileSettingsActivity.class, 5_000);
        app.await("email_container", 5_000);
        return app;
    }

    /** The URL the shown web view was given. */
    private static String webUrl(AppDriver app) {
        return org.robolectric.Shadows.shadowOf((android.webkit.WebView) app.await("activity_main_webview", 5_000)).getLastLoadedUrl();
    }

    /** Settings from my profile: a notification settings page, soft log-out. */
    @Test
    public void usesAccountSettings() throws Exception {
        AppDriver app = annInSettings();
        app.click("p_notifications_container");
        String page = server.baseUrl() + "settings/global";
        assertEquals(page, webUrl(app));
        String html = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(page)) // as the web view loads it, with the session it was given
                .header("Cookie", android.webkit.CookieManager.getInstance().getCookie(page)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(html, html.contains("<h3>All Channels Notification Settings</h3>") && html.contains("name=\"replies\" value=\"1\" checked"));
        app.back().click("logout_container").await(SoftLoggedOutActivity.class, 5_000);
        assertTrue(app.texts().toString(), app.texts().contains("Sign in as Ann Lee"));
    }

    /** A settings page is loaded with the same API version header as the app's API requests. */
    @Test
    public void settingsPageSendsTheApiVersion() throws Exception {
        AppDriver app = annInSettings();
        app.click("p_notifications_container");
        android.webkit.WebView web = (android.webkit.WebView) app.await("activity_main_webview", 5_000);
        assertEquals(server.baseUrl() + "settings/global", webUrl(app));
        assertEquals(com.talronix.pepoandroid.helpers.AppGlobals.apiVersion,
                org.robolectric.Shadows.shadowOf(web).getLastAdditionalHttpHeaders().get("P-API-VERSION"));
    }

    /** Turning the phone on the secret message settings page keeps that page. */
    @Test
    public void settingsPageKeptWhenThePhoneTurns() throws Exception {
        AppDriver app = annInSettings();
        app.click("message_me_container");
        app.current().recreate(); // the phone turned: the screen is made again from its saved state
        app.settle();
        assertEquals(server.baseUrl() + "settings/message", webUrl(app));
        assertTrue(app.texts().toString(), app.texts().contains("Message Settings  (PepoTextView)"));
    }

    /** A new email waits for its link; once the link is opened the email screen shows it confirmed. */
    @Test
    public void addsAnEmailAndShowsItsVerifyStatus() throws Exception {
        AppDriver app = annInSettings();
        app.click("email_container").type("email_et", "ann@example.com").click("confirm_tv");
        assertEquals("ann@example.com", user("Ann Lee").getString("pendingEmail"));
        String sent = app.texts().toString();
        String token = server.state().getJSONObject("emailTokens").keys().next();
        java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(server.baseUrl() + "verify-email/" + token)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertTrue(user("Ann Lee").getBoolean("emailVerified"));
        app.back().click("email_container").await("email_et", 5_000);
        app.settle();
        String confirmed = app.app().getString(com.talronix.production.R.string.your_email_is_confirmed_text);
        assertFalse(sent, sent.contains(confirmed));
        assertTrue(app.texts().toString(), app.texts().contains(confirmed));
    }

    /** A new mobile number: the code sent to it; a wrong code is refused, the right one changes the number. */
    @Test
    public void changesTheMobileNumberWithItsCode() throws Exception {
        AppDriver app = annInSettings();
        assertTrue(app.texts().toString(), app.texts().contains("+1-2015550123"));
        app.click("mobile_number_container").await("phone_et", 5_000);
        assertEquals("2015550123", ((android.widget.TextView) app.view("phone_et")).getText().toString());
        assertEquals("+ 1 United States", ((android.widget.TextView) app.view("dial_code_et")).getText().toString());
        app.type("phone_et", "2015550188").click("confirm_tv").await("otp", 5_000);
        String code = server.otpFor("2015550188");
        app.type("otp", code.equals("0000") ? "1111" : "0000");
        assertTrue(app.texts().toString(), app.texts().contains("The code you entered is incorrect"));
        assertEquals("2015550123", user("Ann Lee").getString("phone"));
        app.click("okay_action").type("otp", code).await("phone_et", 5_000);
        assertEquals("2015550188", user("Ann Lee").getString("phone"));
    }

    /** Deactivate my account: the server marks it, the app goes back to its start. */
    @Test
    public void deactivatesTheAccount() throws Exception {
        AppDriver app = annInSettings();
        app.click("deactive_container").click("deactivate").click("install_action");
        app.await(StartStoryActivity.class, 10_000);
        assertFalse(user("Ann Lee").getBoolean("active"));
    }

    /** FAQ, terms and privacy open in the app's browser (no custom-tabs browser here) with their pages. */
    @Test
    public void opensFaqTermsAndPrivacy() throws Exception {
        AppDriver app = annInSettings();
        for (String[] page : new String[][] {{"faq_container", "faq"}, {"tos_container", "terms"}, {"private_policy_container", "privacy"}}) {
            app.click(page[0]);
            assertEquals("https://app.example/" + page[1] + "?ref=androidapp.account.more_info", webUrl(app));
            app.back().await("faq_container", 5_000);
        }
    }

    /** A secret message to Bob from his profile opens its chat, which the server holds; once he blocks Ann, his
     *  refreshed profile no longer offers one (the server's is_sm_allowed, read again). */
    @Test
    public void sendsASecretMessageFromAProfile() throws Exception {
        AppDriver app = annOnBobsProfile();
        assertTrue(app.view("send_secret_message").isShown());
        app.click("send_secret_message").await(ChatActivity.class, 5_000);
        assertTrue(server.state().getJSONObject("convs").toString().contains("\"kind\":\"secret_messaging\""));
        server.api(BOB, "POST", "user/" + idOf("Ann Lee") + "/block", "{}");
        app.back().await(UserProfileActivity.class, 5_000);
        app.swipe("swipeLayout", 600);
        assertFalse(app.view("send_secret_message").isShown());
    }

    /** Ask Bob to complete his profile, report him, block him; the server holds each. */
    @Test
    public void asksForAnUpdateReportsAndBlocksAUser() throws Exception {
        AppDriver app = annOnBobsProfile();
        long ann = idOf("Ann Lee");
        app.click("ask_for_profile_update").click("install_action");
        assertEquals("[" + ann + "]", user("Bob Stone").getJSONArray("updateRequests").toString());
        app.click("more_options").click("Report").click("install_action");
        assertTrue(server.state().getJSONArray("reports").toString(), server.state().getJSONArray("reports").toString().contains("\"id\":" + idOf("Bob Stone")));
        app.click("more_options").click("Block").click("install_action");
        assertEquals("[" + idOf("Bob Stone") + "]", user("Ann Lee").getJSONArray("blocked").toString());
    }

    /** Bob's social link and tag show on his profile; his tag opens its tag page. */
    @Test
    public void showsSocialLinksAndTags() throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"twitter_url\":\"https://twitter.com/bob\",\"tags\":[\"hiking\"]}");
        AppDriver app = annOnBobsProfile();
        assertTrue(app.view("twitter").isShown());
        assertFalse(app.view("fb").isShown());
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("hiking")));
        assertFalse(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Add up to"))); // the owner's prompt, not on his profile
        app.click("tag_tv").await(TagPageActivity.class, 5_000);
    }

    /** My tags: from my profile's edit-tags chip, a typed tag and Done; the server holds it and my profile shows it. */
    @Test
    public void addsATagToMyProfile() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        app.click("profile_view").await(MyUserProfileActivity.class, 5_000);
        app.await("add_tag", 5_000);
        app.click("add_tag").await("edit_tag_view", 5_000);
        app.type(((com.talronix.pepoandroid.customview.EditTag.EditTag) app.view("edit_tag_view")).getEditText(), "hiking").click("done").await("Edit profile", 5_000);
        JSONObject tags = server.state().getJSONObject("tags");
        String ids = user("Ann Lee").getJSONArray("tagIds").toString();
        assertTrue(ids + " " + tags, tags.keySet().stream().anyMatch(t -> tags.optString(t).equals("hiking") && ids.matches(".*[\\[,]" + t + "[,\\]].*")));
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("hiking")));
    }
}
