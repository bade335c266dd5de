// Tests of the answers' shapes that the app's parsers read (visibility values, Q&A answers, replies list, counts,
// external links, places) and of the optional state file.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.*;

public class AppShapesTest {
    @Test public void shapesAndStateFile() throws Exception {
        Path file = Files.createTempDirectory("pepo").resolve("state.json");
        System.setProperty("pepo.state", file.toString());
        PepoServer server = new PepoServer(0, 0).start();
        long cid, mid, rid, ann;
        try {
            Api host = new Api(server).signUp("5553001", "Host"), guest = new Api(server).signUp("5553002", "Guest");
            ann = host.userId;
            // visibility: the app's values, and the older short ones taken as the same
            JSONObject d = host.ok(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "Q club", "visibility", "public", "hosts_accepting_ama_post", 1)));
            cid = d.getJSONObject("conversation").getLong("id");
            assertEquals("publicly", d.getJSONObject("conversations").getJSONObject("" + cid).getString("visibility"));
            mid = guest.ok(guest.post("api/v1/conversation/" + cid + "/post-message", "sub_kind", "question", "device_message_id", "1",
                    "content", Api.obj("text", "Why?"))).getJSONArray("messages").getJSONObject(0).getLong("id");
            d = host.ok(host.post("api/v1/conversation/" + cid + "/message/" + mid + "/post-reply", "device_message_id", "2", "content", Api.obj("text", "Because")));
            rid = d.getJSONArray("replies").getJSONObject(0).getLong("id");
            assertEquals("answer", d.getJSONArray("replies").getJSONObject(0).getString("sub_kind"));
            // replies list of MessageRepliesViewModel; the parent is in the messages table
            d = guest.ok(guest.get("api/v1/conversation/" + cid + "/message/" + mid + "/get-replies", "scroll_direction", "new"));
            assertEquals("replies", d.getString("result_type"));
            assertEquals(rid, d.getJSONArray("replies").getJSONObject(0).getLong("id"));
            assertTrue(d.getJSONObject("messages").has("" + mid));
            assertEquals(0, d.getJSONObject("next_page_payload").length());
            assertTrue(d.has("notification_unread") && d.has("secret_channels_unread"));
            // links object, settings flags, place components as Place.fromJson reads them
            d = host.ok(host.post("api/v1/user/update-profile", "instagram_username", "ann"));
            assertEquals("ann", d.getJSONObject("user_profile").getJSONObject("external_links").getString("instagram_username"));
            assertEquals(1, host.ok(host.get("api/v1/user/get-settings")).getJSONObject("user_setting_permissions").getInt("logout"));
            JSONArray places = host.ok(host.get("api/v1/search/popular-cities")).getJSONArray("places");
            assertNotNull(places.getJSONObject(0).getJSONObject("address_components").getJSONObject("locality").getString("long_name"));
            host.ok(host.post("api/v1/message/" + mid + "/delete"));
            assertEquals("message_not_found", guest.get("api/v1/conversation/" + cid + "/message/" + mid + "/get-replies").getJSONObject("err").getString("action"));
        } finally { server.stop(); }
        // a new server on another port reads the state back
        PepoServer again = new PepoServer(0, 0).start();
        try {
            System.clearProperty("pepo.state");
            assertEquals("Host", again.store.users.get(ann).name);
            assertEquals("deleted", again.store.msgs.get(mid).status);
            assertEquals(java.util.List.of(rid), again.store.msgs.get(mid).replies);
            assertTrue(again.store.convs.get(cid).members.contains(ann));
            Api host = new Api(again);
            Object[] ph = {"phone_no", "5553001", "dialing_code", "+1", "intent", "login"};
            host.ok(host.post("api/v1/user/login", ph));
            assertEquals(ann, host.ok(host.post("api/v1/user/otp-verification", Api.append(ph, "otp", again.otpFor("+15553001")))).getJSONObject("user").getLong("id"));
        } finally { again.stop(); System.clearProperty("pepo.state"); }
    }
}
