// Part of the replacement backend server (stand-in for the app's API): sign-up and log-in by phone with OTP,
// session cookie, phone/email changes, Facebook (offline: the access token is the identity), logout, socket connection parameters.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthApi {
    static void register(PepoServer s) {
        Store st = s.store;
        s.post("user/login", r -> {
            String key = phoneKey(r);
            if (r.s("intent").equals("login") && st.userByPhone(key) == null)
                throw new ApiError(200, "no_account_found", "There is no account for this number. Sign up instead?", "no_account_found_for_phone_no_login");
            sendOtp(st, key);
            return new JSONObject().put("sms_retry_count", 0).put("voice_call_attempt_count", 0).put("contact_us_attempt_count", 0)
                    .put("fb_connect_attempt_count", 0).put("resend_otp_timer", 30).put("is_fb_signup", 0);
        });
        s.post("user/resend-otp", r -> { sendOtp(st, phoneKey(r)); return new JSONObject().put("resend_otp_timer", 30); });
        s.post("user/otp-verification", r -> {
            String key = phoneKey(r);
            checkOtp(st, key, r.s("otp"));
            Store.User u = st.userByPhone(key);
            boolean fresh = u == null;
            if (fresh) {
                u = st.new User();
                u.dialing = digits(r.s("dialing_code"));
                u.phone = key.substring(u.dialing.length());
                st.users.put(u.id, u);
            }
            profileData(st, u, r.o("profile_data"));
            return login(st, r, u).put("go_to", new JSONObject().put("g", fresh ? "d" : "m"));
        });
        s.post("user/add-phone-no", r -> { r.me(); String key = phoneKey(r); freePhone(st, r.me(), key); sendOtp(st, key); return new JSONObject().put("resend_otp_timer", 30); });
        s.post("user/add-phone-no-resend", r -> { r.me(); sendOtp(st, phoneKey(r)); return new JSONObject().put("resend_otp_timer", 30); });
        s.post("user/add-phone-otp-verification", r -> {
            Store.User u = r.me();
            String key = phoneKey(r);
            freePhone(st, u, key);
            checkOtp(st, key, r.s("otp"));
            u.dialing = digits(r.s("dialing_code"));
            u.phone = key.substring(u.dialing.length());
            u.touch();
            return new JSONObject().put("user_extended_details", new JSONObject().put(String.valueOf(u.id), st.extendedDetails(u)));
        });
        s.get("user/verify-status/phone-no", r -> {
            Store.User u = r.me();
            return new JSONObject().put("phone_no", u.dialing + u.phone).put("dialing_code", u.dialing).put("is_verified", u.phone.isEmpty() ? 0 : 1);
        });
        s.get("user/verify-status/email", r -> {
            Store.User u = r.me();
            boolean pending = !u.pendingEmail.isEmpty();
            return new JSONObject().put("email", pending ? u.pendingEmail : u.email).put("is_verified", !pending && u.emailVerified ? 1 : 0);
        });
        PepoServer.Handler addEmail = r -> {
            Store.User u = r.me();
            String email = r.has("email") ? r.s("email") : u.pendingEmail;
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.of("invalid_email", "Please enter a valid email address");
            u.pendingEmail = email;
            String t = st.token();
            st.emailTokens.put(t, u.id + " " + email);
            System.out.println("Email verification link for " + email + " : " + st.base + "verify-email/" + t);
            return new JSONObject().put("email", email).put("is_verified", 0);
        };
        s.post("user/add-email", addEmail);
        s.post("user/add-email-resend", addEmail);
        // Facebook can't be reached offline: the access token the app sends stands for the Facebook identity
        // (same token, same user); sign-up makes a new user for a new token, log-in needs a known one.
        s.post("user/facebook-connect", r -> {
            JSONObject fb = r.o("facebook_connect_params");
            String token = fb.optString("access_token");
            if (token.isEmpty()) throw ApiError.of("facebook_unavailable", "Facebook login did not finish. Please try again.");
            Store.User u = st.userByFbToken(token);
            boolean fresh = u == null;
            if (fresh && r.s("intent").equals("login"))
                throw new ApiError(200, "no_account_found", "There is no account for this Facebook login. Sign up instead?", "no_account_found_for_fb_user_id_login");
            if (fresh) {
                u = st.new User();
                u.fbToken = token;
                st.users.put(u.id, u);
            }
            u.fbId = fb.optString("id");
            profileData(st, u, r.o("profile_data"));
            return login(st, r, u).put("go_to", new JSONObject().put("g", fresh ? "d" : "m"));
        });
        s.get("user/verify-fb-connect-params", r -> { fbFree(st, r.me(), r.s("fb_user_id"), ""); return new JSONObject(); });
        s.post("user/deactivate-fb-connect-params", r -> { Store.User u = r.me(); u.fbVisibility = "none"; u.fbToken = u.fbId = ""; u.badge = "not_verified"; u.touch(); return new JSONObject().put("user", st.userJson(u)); });
        s.post("user/logout", r -> {
            String t = r.cookies.get(Store.COOKIE);
            if (t != null) st.sessions.remove(t);
            r.setCookie = Store.COOKIE + "=; Path=/; Max-Age=0";
            return new JSONObject();
        });
        s.post("user/soft-logout", r -> { r.me(); st.softLoggedOut.add(r.cookies.get(Store.COOKIE)); return new JSONObject(); });
        s.post("user/soft-login", r -> {
            Store.User u = r.me();
            st.softLoggedOut.remove(r.cookies.get(Store.COOKIE));
            return new JSONObject().put("user", st.userJson(u));
        });
        s.post("user/deactivate", r -> {
            Store.User u = r.me();
            u.active = false;
            st.sessions.values().removeIf(id -> id == u.id);
            r.setCookie = Store.COOKIE + "=; Path=/; Max-Age=0";
            return new JSONObject();
        });
        s.post("user/auth-verification", r -> {
            Store.User u = r.me();
            r.top = new JSONObject().put("config_file_url", st.base + "config.json");
            JSONObject d = new JSONObject();
            st.addUserFull(d, u, u);
            return d;
        });
        s.post("user/manage-notifications", r -> { r.me().deviceToken = r.s("device_token"); return new JSONObject(); });
        s.get("user/get-socket-connection-params", r -> {
            Store.User u = r.me();
            return new JSONObject().put("socket_end_point", new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(s.socketPort())).put("protocol", "http"))
                    .put("connection_payload", new JSONObject().put("user_id", String.valueOf(u.id)).put("token", r.cookies.get(Store.COOKIE)));
        });
    }

    /** SignUpFlowManager.applyServerFlags: the sign-up steps a user still needs (a user without a name is new): Facebook's (GetFacebookProfileFragment)
     *  for a new user with no Facebook link, and a new user's profile taken from Facebook once connected. */
    static JSONObject signupFlags(Store.User u) {
        int fresh = u.name.isEmpty() ? 1 : 0;
        return new JSONObject().put("show_fb_connect", fresh & (u.fbToken.isEmpty() ? 1 : 0)).put("show_about", fresh).put("show_tag_selection", fresh & (u.tagIds.isEmpty() ? 1 : 0))
                .put("show_conversation_selection", fresh).put("show_contact_sync", fresh).put("show_followee_suggestion", fresh).put("post_fb_connect_update_profile", fresh);
    }

    /** Refuses a Facebook id or token that another user holds. */
    static void fbFree(Store st, Store.User me, String fbId, String token) {
        for (Store.User o : st.users.values())
            if (o.id != me.id && o.active && (!fbId.isEmpty() && fbId.equals(o.fbId) || !token.isEmpty() && token.equals(o.fbToken)))
                throw new ApiError(200, "fb_already_linked", "This Facebook account is linked to another Pepo account", "fb_already_linked_with_other_user");
    }

    /** The sign-up choices sent with a log-in (profile_data: tags, current_city, join_conversation_ids). */
    static void profileData(Store st, Store.User u, JSONObject pd) {
        u.tagIds.addAll(st.tagIdsFor(pd.optJSONArray("tags") == null ? new JSONArray() : pd.getJSONArray("tags")));
        JSONObject city = pd.optJSONObject("current_city");
        if (city != null) { u.cityText = city.optString("display_text"); u.cityId = city.optString("google_place_id"); }
        JSONArray join = pd.optJSONArray("join_conversation_ids");
        for (int i = 0; join != null && i < join.length(); i++) {
            Store.Conv c = st.convs.get(join.optLong(i));
            if (c != null && c.pub() && c.active()) c.members.add(u.id);
        }
    }

    static String digits(String s) { return s.replaceAll("\\D", ""); }

    /** The phone as dialing code + national number, digits only (e.g. 15551234567). */
    static String phoneKey(Req r) {
        String e164 = digits(r.s("e164_phone_number")), no = digits(r.s("phone_no")), dc = digits(r.s("dialing_code"));
        String key = !e164.isEmpty() ? e164 : dc + no;
        if (no.length() < 4 || key.length() < 7) throw ApiError.of("invalid_phone_number", "Please enter a valid phone number");
        return key;
    }

    static void sendOtp(Store st, String key) {
        String code = String.format("%04d", st.random.nextInt(10000));
        st.otps.put(key, code);
        System.out.println("OTP for +" + key + " : " + code);
    }

    static void checkOtp(Store st, String key, String otp) {
        String code = st.otps.get(key);
        if (code == null) throw ApiError.of("otp_expired", "This code has expired. Please ask for a new one.");
        if (!code.equals(otp.trim())) throw ApiError.of("invalid_otp", "The code you entered is incorrect");
        st.otps.remove(key);
    }

    static void freePhone(Store st, Store.User me, String key) {
        Store.User other = st.userByPhone(key);
        if (other != null && other.id != me.id) throw ApiError.of("phone_no_taken", "This number is used by another account");
    }

    /** Opens a session (cookie) and answers what the app's CurrentUserParser reads. */
    static JSONObject login(Store st, Req r, Store.User u) {
        String t = st.token();
        st.sessions.put(t, u.id);
        r.setCookie = Store.COOKIE + "=" + t + "; Path=/; HttpOnly";
        JSONObject d = new JSONObject().put("user", st.userJson(u)).put("facebook_connect_params", new JSONObject().put("id", u.fbId))
                .put("go_to_page_flags", signupFlags(u)).put("full_name_validation_regex", UserApi.nameRules())
                .put("user_extended_details", new JSONObject().put(String.valueOf(u.id), st.extendedDetails(u)));
        st.addUserFull(d, u, u);
        return d;
    }
}
