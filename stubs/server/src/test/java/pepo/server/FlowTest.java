// One test per endpoint group of the replacement backend server, with two signed-up users.
package pepo.server;

import io.socket.client.IO;
import io.socket.client.Socket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class FlowTest {
    static PepoServer server;
    static int n;
    Api ann, bob;
    long cid;
    String title;

    @BeforeClass public static void up() { server = new PepoServer(0, 0).start(); }
    @AfterClass public static void down() { server.stop(); }

    @Before public void start() throws Exception {
        n++;
        ann = new Api(server).signUp("555" + (1000 + n), "Ann");
        bob = new Api(server).signUp("555" + (2000 + n), "Bob");
        title = "Hiking Club " + n;
        cid = ann.ok(ann.post("api/v1/conversation/start", "conversation", Api.obj("title", title, "visibility", "publicly"),
                "conversation_extended_details", Api.obj("description", "Trails"), "tags", new JSONArray().put("hiking"))).getJSONObject("conversation").getLong("id");
    }

    JSONObject post(Api who, String text, String device) throws Exception {
        return who.ok(who.post("api/v1/conversation/" + cid + "/post-message", "content_type", "text", "sub_kind", "post", "device_message_id", device,
                "content", Api.obj("text", text + " -7", "includes", new JSONArray().put("-7")),
                "included_entities", Api.obj("-7", Api.obj("content_type", "user", "payload", Api.obj("user_id", ann.userId, "display_text", "Ann")))));
    }

    @Test public void usersFollowAndProfile() throws Exception {
        bob.ok(bob.post("api/v1/user/" + ann.userId + "/follow"));
        JSONObject d = ann.ok(ann.get("api/v1/user/" + ann.userId + "/followers", "page", 1));
        assertEquals(bob.userId, d.getJSONArray(d.getString("result_type")).getJSONObject(0).getLong("id"));
        d = bob.ok(bob.get("api/v1/user/" + ann.userId, "supported_tabs", new JSONArray().put("activities")));
        String id = String.valueOf(ann.userId);
        assertEquals("Ann", d.getJSONObject("users").getJSONObject(id).getString("full_name"));
        assertEquals(1, d.getJSONObject("user_relations").getJSONObject(id).getInt("is_followee"));
        assertEquals(1, d.getJSONObject("user_statistics").getJSONObject(id).getInt("total_followers"));
        assertFalse(bob.post("api/v1/user/" + bob.userId + "/follow").getBoolean("success"));
    }

    @Test public void conversationsJoinAndDetails() throws Exception {
        bob.ok(bob.post("api/v1/conversation/" + cid + "/join"));
        JSONObject d = ann.ok(ann.get("api/v1/conversation/" + cid + "/get-details"));
        String c = String.valueOf(cid);
        assertEquals(title, d.getJSONObject("conversations").getJSONObject(c).getString("title"));
        assertEquals(2, d.getJSONObject("conversation_stats").getJSONObject(c).getInt("total_participants"));
        assertEquals(1, d.getJSONObject("conversation_permissions").getJSONObject(c).getInt("edit_conversation_title"));
        assertTrue(d.has("conversation_share_info") && d.has("request_button_state"));
        double uts = d.getJSONObject("conversations").getJSONObject(c).getDouble("uts");
        ann.ok(ann.post("api/v1/conversation/" + cid + "/update/title", "title", "Hiking Friends"));
        d = bob.ok(bob.get("api/v1/conversation/" + cid + "/get-details"));
        assertTrue(d.getJSONObject("conversations").getJSONObject(c).getDouble("uts") > uts);
        assertEquals(0, d.getJSONObject("conversation_permissions").getJSONObject(c).getInt("edit_conversation_title"));
    }

    @Test public void postReplyReactAndRead() throws Exception {
        JSONObject d = post(bob, "Hello", "dev-1");
        long mid = d.getJSONArray("messages").getJSONObject(0).getLong("message_id");
        assertEquals(mid, post(bob, "Hello", "dev-1").getJSONArray("messages").getJSONObject(0).getLong("id")); // retried post: same message
        String text = d.getJSONArray("messages").getJSONObject(0).getJSONObject("content").getString("text");
        String ent = d.getJSONArray("messages").getJSONObject(0).getJSONObject("content").getJSONArray("includes").getString(0);
        assertEquals("Hello " + ent, text);
        assertEquals("user", d.getJSONObject("included_entities").getJSONObject(ent).getString("content_type"));
        d = ann.ok(ann.post("api/v1/conversation/" + cid + "/message/" + mid + "/post-reply", "content", Api.obj("text", "Hi Bob"), "is_light_activity", 1));
        assertEquals(mid, d.getJSONArray(d.getString("result_type")).getJSONObject(0).getLong("parent_message_id"));
        ann.ok(ann.post("api/v1/message/" + mid + "/post-reaction", "display_text", "👍", "status", "1", "conversation_id", cid));
        d = bob.ok(bob.get("api/v1/conversation/" + cid + "/get-messages", "suppress_error", true));
        JSONObject m = d.getJSONArray("messages").getJSONObject(0);
        assertEquals(1, m.getInt("position"));
        assertEquals(1, d.getJSONObject("message_stats").getJSONObject(String.valueOf(mid)).getInt("total_replies"));
        JSONObject r = d.getJSONObject("message_reactions").getJSONObject(String.valueOf(mid)).getJSONArray("data").getJSONObject(0);
        assertEquals(1, r.getInt("count"));
        assertEquals(0, r.getInt("user_reacted"));
        d = bob.ok(bob.get("api/v1/message/" + mid + "/reaction-users"));
        assertEquals(ann.userId, d.getJSONArray(d.getString("result_type")).getJSONObject(0).getLong("id"));
    }

    @Test public void feedAndNotifications() throws Exception {
        JSONObject d = bob.ok(bob.get("api/v1/feed/", "supported_kinds", new JSONArray().put("message_activity")));
        assertEquals("conversations_widget", d.getJSONArray(d.getString("result_type")).getJSONObject(0).getString("kind"));
        bob.ok(bob.post("api/v1/user/" + ann.userId + "/follow"));
        long mid = post(ann, "Trip on Sunday", "a-1").getJSONArray("messages").getJSONObject(0).getLong("id");
        d = bob.ok(bob.get("api/v1/feed/"));
        JSONObject item = d.getJSONArray(d.getString("result_type")).getJSONObject(0);
        assertEquals("feed_activity", item.getString("e_type"));
        assertEquals(mid, d.getJSONObject("feed_activities").getJSONObject(item.getString("e_id")).getLong("message_id"));
        bob.ok(bob.post("api/v1/message/" + mid + "/post-reaction", "display_text", "wow", "status", "1"));
        bob.ok(bob.post("api/v1/conversation/" + cid + "/message/" + mid + "/post-reply", "content", Api.obj("text", "I'm in")));
        d = ann.ok(ann.get("api/v1/notification/feed"));
        JSONArray n = d.getJSONArray(d.getString("result_type"));
        assertEquals("replies", n.getJSONObject(0).getString("kind"));
        assertEquals("reactions", n.getJSONObject(1).getString("kind"));
        assertEquals(bob.userId, n.getJSONObject(0).getJSONArray("user_ids").getLong(0));
        assertTrue(d.getJSONObject("users").has(String.valueOf(bob.userId)));
        d = ann.ok(ann.get("api/v1/feed/my-activity"));
        assertEquals(1, d.getJSONArray(d.getString("result_type")).length());
    }

    @Test public void searchTagsAndPlaces() throws Exception {
        post(ann, "Best #trails near Pune", "s-1");
        JSONObject d = bob.ok(bob.get("api/v1/search", "q", title.substring(7), "supported_entities", new JSONArray().put("conversation").put("user")));
        JSONArray res = d.getJSONArray(d.getString("result_type"));
        assertEquals(1, res.length());
        assertEquals(cid, res.getJSONObject(0).getLong("e_id"));
        d = bob.ok(bob.get("api/v1/search", "q", "hik", "supported_entities", new JSONArray().put("tag")));
        assertEquals("hiking", d.getJSONObject("tags").getJSONObject(d.getJSONArray("search_results").getJSONObject(0).getString("e_id")).getString("name"));
        d = bob.ok(bob.get("api/v1/search", "q", "pune", "supported_entities", new JSONArray().put("search_message")));
        assertEquals("search_message", d.getJSONArray("search_results").getJSONObject(0).getString("e_type"));
        d = bob.ok(bob.get("api/v1/tag/search", "q", "trail"));
        JSONObject tag = d.getJSONArray(d.getString("result_type")).getJSONObject(0);
        assertEquals("trails", tag.getString("name"));
        d = bob.ok(bob.get("api/v1/tag/entities", "tag_id", tag.getLong("id")));
        assertEquals("search_message", d.getJSONArray("search_results").getJSONObject(0).getString("e_type"));
        d = bob.ok(bob.get("api/v1/search/google-cities", "q", "pu"));
        assertEquals("Pune", d.getJSONArray(d.getString("result_type")).getJSONObject(0).getString("display_text"));
        d = bob.ok(bob.get("api/v1/search/google-nearby-places-search", "latitude", 48.85, "longitude", 2.34)); // nearest first
        assertEquals("Paris Eiffel Tower", d.getJSONArray("places").getJSONObject(0).getString("display_text") + " " + d.getJSONArray("places").getJSONObject(1).getString("display_text"));
        assertEquals(0, bob.ok(bob.get("api/v1/search/google-cities", "q", "Paris, France", "latitude", 19.07, "longitude", 72.87, "strict_bound", 1)).getJSONArray("places").length());
        assertEquals(cid, bob.ok(bob.get("api/v1/where-to-go", "url", "https://app.example/c/hiking-club-" + n)).getJSONObject("go_to").getLong("c"));
    }

    /** The socket's updateConversationReadCount keeps the reader's place (the uploads and the pushes: the app's NetworkTest). */
    @Test public void socketKeepsTheReadCount() throws Exception {
        bob.ok(bob.post("api/v1/conversation/" + cid + "/join"));
        JSONObject d = bob.ok(bob.get("api/v1/user/get-socket-connection-params"));
        JSONObject ep = d.getJSONObject("socket_end_point"), cp = d.getJSONObject("connection_payload");
        IO.Options o = new IO.Options();
        o.query = "user_id=" + cp.get("user_id") + "&token=" + cp.get("token");
        o.reconnection = false;
        Socket s = IO.socket(ep.getString("protocol") + "://" + ep.getString("host") + ":" + ep.getString("port"), o);
        CountDownLatch up = new CountDownLatch(1);
        s.on(Socket.EVENT_CONNECT, a -> up.countDown());
        s.connect();
        try {
            assertTrue(up.await(10, TimeUnit.SECONDS));
            long mid = post(ann, "Live now", "p-1").getJSONArray("messages").getJSONObject(0).getLong("id");
            s.emit("updateConversationReadCount", new JSONObject().put("id", cid).put("message_id", mid).put("position", 1).put("count", 1));
            int pos = 0;
            for (int i = 0; i < 50 && pos != 1; i++, Thread.sleep(100))
                pos = bob.ok(bob.get("api/v1/conversation/" + cid + "/get-details")).getJSONObject("conversation_read_counts").getJSONObject(String.valueOf(cid)).getInt("position");
            assertEquals(1, pos);
        } finally { s.close(); }
    }
}
