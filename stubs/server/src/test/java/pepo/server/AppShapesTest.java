// Tests of the server's rules that no app test reaches: the older visibility values, the replies list as the app's
// MessageRepliesViewModel reads it (and its answer once the post is deleted), the state file read back on another port.
package pepo.server;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.*;

public class AppShapesTest {
    static PepoServer server;

    @BeforeClass public static void up() { server = new PepoServer(0, 0).start(); }
    @AfterClass public static void down() { server.stop(); }

    @Test public void olderVisibilityValuesAreTakenAsTheAppsOnes() throws Exception {
        Api host = new Api(server).signUp("5553001", "Host");
        JSONObject d = host.ok(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "Old club", "visibility", "public")));
        assertEquals("publicly", d.getJSONObject("conversations").getJSONObject("" + d.getJSONObject("conversation").getLong("id")).getString("visibility"));
    }

    @Test public void repliesListThenItsDeletedPost() throws Exception {
        Api host = new Api(server).signUp("5553002", "Host"), guest = new Api(server).signUp("5553003", "Guest");
        long cid = host.ok(host.post("api/v1/conversation/start", "conversation", Api.obj("title", "Q club", "hosts_accepting_ama_post", 1)))
                .getJSONObject("conversation").getLong("id");
        long mid = guest.ok(guest.post("api/v1/conversation/" + cid + "/post-message", "sub_kind", "question", "device_message_id", "1",
                "content", Api.obj("text", "Why?"))).getJSONArray("messages").getJSONObject(0).getLong("id");
        long rid = host.ok(host.post("api/v1/conversation/" + cid + "/message/" + mid + "/post-reply", "device_message_id", "2", "content", Api.obj("text", "Because")))
                .getJSONArray("replies").getJSONObject(0).getLong("id");
        JSONObject d = guest.ok(guest.get("api/v1/conversation/" + cid + "/message/" + mid + "/get-replies", "scroll_direction", "new"));
        assertEquals("replies", d.getString("result_type"));
        assertEquals(rid, d.getJSONArray("replies").getJSONObject(0).getLong("id"));
        assertTrue(d.getJSONObject("messages").has("" + mid)); // the parent, in the messages table
        assertEquals(0, d.getJSONObject("next_page_payload").length());
        host.ok(host.post("api/v1/message/" + mid + "/delete"));
        assertEquals("message_not_found", guest.get("api/v1/conversation/" + cid + "/message/" + mid + "/get-replies").getJSONObject("err").getString("action"));
    }

    @Test public void stateFileIsReadBackOnAnotherPort() throws Exception {
        Path file = Files.createTempDirectory("pepo").resolve("state.json");
        System.setProperty("pepo.state", file.toString());
        try {
            PepoServer first = new PepoServer(0, 0).start();
            long ann;
            try { ann = new Api(first).signUp("5553004", "Ann").userId; } finally { first.stop(); }
            PepoServer again = new PepoServer(0, 0).start();
            try {
                Api api = new Api(again);
                Object[] ph = {"phone_no", "5553004", "dialing_code", "+1", "intent", "login"};
                api.ok(api.post("api/v1/user/login", ph));
                assertEquals(ann, api.ok(api.post("api/v1/user/otp-verification", Api.append(ph, "otp", again.otpFor("+15553004")))).getJSONObject("user").getLong("id"));
            } finally { again.stop(); }
        } finally { System.clearProperty("pepo.state"); }
    }
}
