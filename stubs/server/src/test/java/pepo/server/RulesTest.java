// Tests of the replacement backend server's rules and error answers.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {
    static PepoServer server;
    Api api;

    @BeforeClass public static void up() { server = new PepoServer(0, 0).start(); }
    @AfterClass public static void down() { server.stop(); }
    @Before public void client() { api = new Api(server); }

    static Object[] phone(String no, String intent) { return new Object[]{"phone_no", no, "dialing_code", "+1", "intent", intent}; }

    @Test public void loginNeedsAnAccountAndTheRightOtp() throws Exception {
        JSONObject res = api.post("api/v1/user/login", phone("5550001", "login"));
        assertFalse(res.getBoolean("success"));
        assertEquals("no_account_found_for_phone_no_login", res.getJSONObject("err").getString("action"));
        api.ok(api.post("api/v1/user/login", phone("5550001", "signup")));
        String otp = server.otpFor("15550001");
        assertTrue(otp.matches("\\d{4}"));
        String wrong = otp.equals("0000") ? "1111" : "0000";
        res = api.post("api/v1/user/otp-verification", Api.append(phone("5550001", "signup"), "otp", wrong));
        assertEquals("invalid_otp", res.getJSONObject("err").getString("msg"));
        assertEquals(401, status(api.get("api/v1/user/get-socket-connection-params")));
        JSONObject d = api.ok(api.post("api/v1/user/otp-verification", Api.append(phone("5550001", "signup"), "otp", otp)));
        assertEquals("not_verified", d.getJSONObject("user").getString("badge"));
        assertNotNull(d.getJSONObject("facebook_connect_params"));
        // the code is used up; the session cookie now identifies the user
        assertFalse(api.post("api/v1/user/otp-verification", Api.append(phone("5550001", "signup"), "otp", otp)).getBoolean("success"));
        JSONObject sock = api.ok(api.get("api/v1/user/get-socket-connection-params", "suppress_error", true));
        assertEquals("127.0.0.1", sock.getJSONObject("socket_end_point").getString("host"));
        // log in again with the same phone: same user
        api.ok(api.post("api/v1/user/login", phone("5550001", "login")));
        JSONObject again = api.ok(api.post("api/v1/user/otp-verification", Api.append(phone("5550001", "login"), "otp", server.otpFor("+15550001"))));
        assertEquals(d.getJSONObject("user").getLong("id"), again.getJSONObject("user").getLong("id"));
        api.ok(api.post("api/v1/user/logout"));
        assertEquals(401, status(api.post("api/v1/user/auth-verification")));
    }

    int status(JSONObject res) { assertFalse(res.getBoolean("success")); return api.status; }

    @Test public void unknownIdsAndPathsAndPermissions() throws Exception {
        Api host = api.signUp("5550002", "Host"), other = new Api(server).signUp("5550003", "Other");
        JSONObject res = host.get("api/v1/user/99999");
        assertEquals("user_not_found", res.getJSONObject("err").getString("msg"));
        assertEquals("conversation_not_found", host.post("api/v1/conversation/99999/join").getJSONObject("err").getString("msg"));
        host.get("api/v1/nothing/here");
        assertEquals(404, host.status);
        assertFalse(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "")).getBoolean("success"));
        long cid = host.ok(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "Closed club", "visibility", "privately")))
                .getJSONObject("conversation").getLong("id");
        // paths as the app sends them: leading "//" and trailing "/" are the same endpoint
        assertTrue(host.get("/api/v1/conversation/" + cid + "/get-spotlights/").getBoolean("success"));
        assertEquals("join_not_allowed", other.post("api/v1/conversation/" + cid + "/join").getJSONObject("err").getString("msg"));
        res = other.get("api/v1/conversation/" + cid + "/get-messages");
        assertEquals("request_access", res.getJSONObject("err").getString("action"));
        assertEquals("request", res.getJSONObject("data").getString("request_button_state"));
        assertFalse(other.post("api/v1/conversation/" + cid + "/update/title", "title", "Mine").getBoolean("success"));
        other.ok(other.post("api/v1/conversation/" + cid + "/request-to-participate"));
        host.ok(host.post("api/v1/conversation/" + cid + "/respond-request-to-participate", "status", 1, "requester_id", other.userId));
        assertTrue(other.get("api/v1/conversation/" + cid + "/get-messages").getBoolean("success"));
        assertFalse(other.post("api/v1/message/1/post-reaction", "display_text", "spam", "status", "1").getBoolean("success"));
    }

    /** Discover lists public channels the user is not in; a tag link opens that tag (its channels); a channel's share-tray text leaves the link to the app. */
    @Test public void discoverTagLinksAndChannelShareText() throws Exception {
        Api host = new Api(server).signUp("5550004", "Host"), other = new Api(server).signUp("5550005", "Other");
        long open = host.ok(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "Open water", "visibility", "publicly"), "tags", new JSONArray().put("Kayaking")))
                .getJSONObject("conversation").getLong("id");
        long closed = host.ok(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "Inner circle", "visibility", "privately"))).getJSONObject("conversation").getLong("id");
        String found = other.ok(other.get("api/v1/activity/feed", "view", "discover")).getJSONArray("activities").toString();
        assertTrue(found, found.contains("\"c" + open + "\"") && !found.contains("\"c" + closed + "\""));
        assertFalse(host.ok(host.get("api/v1/activity/feed", "view", "discover")).getJSONArray("activities").toString().contains("\"c" + open + "\""));
        JSONObject go = other.ok(other.get("api/v1/where-to-go", "url", server.baseUrl() + "t/kayaking")).getJSONObject("go_to");
        assertEquals("Kayaking", go.getString("t_n"));
        JSONObject tag = other.ok(other.get("api/v1/tag/entities", "tag_id", go.getLong("t")));
        assertEquals(String.valueOf(open), tag.getJSONArray("search_results").getJSONObject(0).getString("e_id"));
        JSONObject share = tag.getJSONObject("conversation_share_info").getJSONObject(String.valueOf(open));
        assertEquals("Join Open water on Pepo", share.getJSONObject("share_tray").getString("share_text"));
        assertTrue(share.getJSONObject("whatsapp").getString("share_text").endsWith(share.getJSONObject("whatsapp").getString("share_url")));
    }

    /** Popular cities: the shipped cities, most users and channels in each first. */
    @Test public void popularCitiesFromState() throws Exception {
        Api ann = new Api(server).signUp("5550006", "Ann"), bob = new Api(server).signUp("5550007", "Bob");
        ann.ok(ann.post("api/v1/user/update-profile", "current_city", Api.obj("google_place_id", "city-tokyo", "display_text", "Tokyo")));
        bob.ok(bob.post("api/v1/user/update-profile", "current_city", Api.obj("google_place_id", "city-paris", "display_text", "Paris")));
        bob.ok(bob.post("api/v1/conversation/start", "conversation", Api.obj("title", "Picnic"), "conversation_extended_details", Api.obj("included_place_entity_id", "place-eiffel-tower"),
                "included_entities", Api.obj("place-eiffel-tower", Api.obj("content_type", "place", "payload", Api.obj("google_place_id", "place-eiffel-tower", "display_text", "Eiffel Tower")))));
        JSONArray cities = ann.ok(ann.get("api/v1/search/popular-cities")).getJSONArray("places");
        assertEquals("Paris Tokyo New York", cities.getJSONObject(0).getString("city") + " " + cities.getJSONObject(1).getString("city") + " " + cities.getJSONObject(2).getString("city"));
    }

    /** A guest post's photo: its row names its primary entity, which the answer's included_entities table holds (server ids). */
    @Test public void guestPostMediaInTheInboxTables() throws Exception {
        Api host = new Api(server).signUp("5550102", "Host"), guest = new Api(server).signUp("5550103", "Guest");
        long cid = host.ok(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "Asks", "hosts_accepting_ama_post", 1))).getJSONObject("conversation").getLong("id");
        guest.ok(guest.post("api/v1/conversation/" + cid + "/post-ama", "device_message_id", "-21", "sub_kind", "post", "primary_entity_id", "7",
                "content", Api.obj("text", "My photo", "attachments", new JSONArray().put("7")),
                "included_entities", Api.obj("7", Api.obj("content_type", "image", "payload", Api.obj("image_url", server.baseUrl() + "files/x/p.jpg")))));
        JSONObject d = host.ok(host.get("api/v1/conversation/" + cid + "/inbox/ama-posts", "filter", "pending"));
        JSONObject row = d.getJSONArray("ama_posts").getJSONObject(0);
        String e = row.getString("primary_entity_id");
        assertFalse(e.equals("7") || row.has("included_entities"));
        assertEquals(e, row.getJSONObject("content").getJSONArray("attachments").getString(0));
        assertEquals("image", d.getJSONObject("included_entities").getJSONObject(e).getString("content_type"));
    }

    /** A plain link is processed into a web page preview ("html") whose display_text is the link, as the composer keeps it in the text. */
    @Test public void plainLinkIsAPagePreviewWithItsUrl() throws Exception {
        Api ann = new Api(server).signUp("5550104", "Ann");
        JSONObject d = ann.ok(ann.get("api/v1/process-link", "sourceUrl", "https://news.example/a-long-walk"));
        JSONObject e = d.getJSONObject("included_entities").getJSONObject(d.getJSONArray("links").getJSONObject(0).getString("e_id"));
        assertEquals("html", e.getString("content_type"));
        assertEquals("https://news.example/a-long-walk", e.getJSONObject("payload").getString("display_text"));
    }

    /** Spotlights page by the cursor the viewer sends; an empty payload ends that direction. */
    @Test public void spotlightsPageByTheirCursor() throws Exception {
        Api ann = new Api(server).signUp("5550105", "Ann");
        long cid = ann.ok(ann.post("api/v1/conversation/start", "conversation", Api.obj("title", "Spots"))).getJSONObject("conversation").getLong("id");
        for (int i = 1; i <= Store.PAGE + 3; i++)
            ann.ok(ann.post("api/v1/conversation/" + cid + "/post-message", "device_message_id", "-3" + i, "content", Api.obj("text", "s" + i, "spotlight", Api.obj("expiry", 3600))));
        JSONObject first = ann.ok(ann.get("api/v1/conversation/" + cid + "/get-spotlights"));
        assertEquals(Store.PAGE, first.getJSONArray("messages").length());
        assertEquals(0, first.getJSONObject("previous_page_payload").length());
        JSONObject next = ann.ok(ann.get("api/v1/conversation/" + cid + "/get-spotlights", "after_position", first.getJSONObject("next_page_payload").getInt("after_position")));
        assertEquals(3, next.getJSONArray("messages").length());
        assertEquals("s" + (Store.PAGE + 1), next.getJSONArray("messages").getJSONObject(0).getJSONObject("content").getString("text"));
        assertEquals(0, next.getJSONObject("next_page_payload").length());
    }

    /** The web settings pages: a form of that kind's settings for the session's user, saved when posted; none without a session. */
    @Test public void settingsPagesShowAndSaveTheUsersSettings() throws Exception {
        Api ann = new Api(server).signUp("5550106", "Ann");
        java.net.http.HttpResponse<String> page = html(ann, "settings/phone-settings", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains("Send me SMS about") && page.body().contains("+1 5550106") && page.body().contains("name=\"follows\" value=\"1\" checked"));
        page = html(ann, "settings/phone-settings", "replies=1&news=1");
        assertTrue(page.body(), page.body().contains("Saved.") && page.body().contains("name=\"follows\" value=\"1\">"));
        assertEquals(0, server.store.users.get(ann.userId).settings.getJSONObject("phone-settings").getInt("follows"));
        assertEquals(401, html(new Api(server), "settings/feed", null).statusCode());
    }

    /** GET (form null) or POST a form to a web page as the app's web view would, with this client's session cookie. */
    static java.net.http.HttpResponse<String> html(Api who, String path, String form) throws Exception {
        java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(server.baseUrl() + path));
        if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(form));
        return who.http.send(b.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
    }
}
