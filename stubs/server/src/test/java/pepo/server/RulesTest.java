// Tests of the replacement backend server's rules and error answers.
package pepo.server;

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
}
