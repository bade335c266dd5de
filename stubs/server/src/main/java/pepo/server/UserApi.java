// Part of the replacement backend server (stand-in for the app's API): profiles, follows, blocks, suggestions,
// tags, feed preferences, contacts, upload parameters, secret messages, user reports.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;

class UserApi {
    static JSONArray nameRules() {
        return new JSONArray().put(new JSONObject().put("pattern", "^.{2,40}$").put("min_match", 1).put("match_input_string", 1).put("case_sensitive", 0)
                .put("error_code", "invalid_length").put("error_heading", "Name").put("error_msg", "Name must be 2 to 40 characters"));
    }

    static void register(PepoServer s) {
        Store st = s.store;
        s.get("user/{id}", r -> {
            Store.User me = r.me(), u = st.user(r.id());
            JSONObject d = new JSONObject();
            st.addUserFull(d, u, me);
            if (u.id == me.id) d.put("user_extended_details", new JSONObject().put(String.valueOf(u.id), st.extendedDetails(u)));
            JSONArray tabs = new JSONArray();
            for (Object t : r.a("supported_tabs")) if (List.of("conversations", "hostings", "activities").contains(String.valueOf(t))) tabs.put(t);
            // ProfileFragmentNew.updateRequestButton reads "request" (ask to complete an incomplete profile) or "requested".
            return d.put("meta", new JSONObject().put("applicable_tabs", tabs))
                    .put("update_profile_request", u.id == me.id ? "" : u.updateRequests.contains(me.id) ? "requested" : u.bio.isEmpty() || u.img.isEmpty() ? "request" : "");
        });
        s.get("user/get-edit-profile", r -> {
            Store.User me = r.me();
            JSONObject d = new JSONObject().put("full_name_validation_regex", nameRules()).put("update_profile_permissions", new JSONObject().put("edit_bio_allowed", 1)
                    .put("edit_location_allowed", 1).put("edit_name_allowed", 1).put("edit_profile_pic_allowed", 1).put("edit_tags_allowed", 1).put("fb_disconnect_allowed", me.phone.isEmpty() ? 0 : 1));
            st.addUserFull(d, me, me);
            return d;
        });
        s.post("user/update-profile", r -> {
            Store.User u = r.me();
            if (r.p.has("full_name")) {
                String n = r.s("full_name");
                if (n.length() < 2 || n.length() > 40) throw ApiError.of("invalid_full_name", "Name must be 2 to 40 characters");
                u.name = n;
            }
            if (r.p.has("bio")) u.bio = r.s("bio");
            if (r.p.has("profile_pic_url")) u.img = r.s("profile_pic_url");
            if (r.p.has("cover_pic_url")) u.cover = r.s("cover_pic_url");
            if (r.p.has("fb_profile_visibility")) u.fbVisibility = r.s("fb_profile_visibility");
            JSONObject fb = r.o("facebook_connect_params");
            if (!fb.optString("access_token").isEmpty()) {
                AuthApi.fbFree(st, u, fb.optString("id"), fb.optString("access_token"));
                u.fbToken = fb.optString("access_token");
                u.fbId = fb.optString("id");
                u.badge = "verified"; // the app's word for it: "Connect Facebook to get verified" (Facebook's own checks can't be made here)
            }
            if (r.p.has("current_city_display_text")) u.cityText = r.s("current_city_display_text");
            if (r.p.has("current_city")) { JSONObject c = r.o("current_city"); u.cityText = c.optString("display_text", u.cityText); u.cityId = c.optString("google_place_id"); }
            // the sign-up's updates always send its tags, empty once sent (SignUpFlowManager.resetSession); other callers leave an empty list out
            if (r.a("tags").length() > 0) { u.tagIds.clear(); u.tagIds.addAll(st.tagIdsFor(r.a("tags"))); }
            for (String k : Store.LINK_KEYS) if (r.p.has(k)) u.links.put(k, r.s(k));
            JSONArray join = r.a("join_conversation_ids");
            for (int i = 0; i < join.length(); i++) { Store.Conv c = st.convs.get(join.optLong(i)); if (c != null && c.pub() && c.active()) c.members.add(u.id); }
            u.updateRequests.clear();
            u.touch();
            JSONObject d = new JSONObject().put("user", st.userJson(u)).put("user_profile", new JSONObject().put("external_links", st.links(u)));
            st.addUserFull(d, u, u);
            return d;
        });
        s.get("user/get-settings", r -> {
            Store.User u = r.me();
            return new JSONObject().put("user_unverified_extended_details", new JSONObject().put(String.valueOf(u.id), st.extendedDetails(u).put("email", u.pendingEmail)))
                    .put("user_extended_details", new JSONObject().put(String.valueOf(u.id), st.extendedDetails(u)))
                    .put("user_setting_permissions", new JSONObject().put("email_notifications", 1).put("push_notifications", 1).put("sms_notifications", 1)
                            .put("message_me", 1).put("deactivate_account", 1).put("logout", 1).put("dialing_code", Req.num(u.dialing)));
        });
        s.post("user/{id}/follow", r -> {
            Store.User me = r.me(), u = st.user(r.id());
            if (u.id == me.id) throw ApiError.of("cannot_follow_self", "You can't follow yourself");
            if (st.blockedEither(me.id, u.id)) throw ApiError.of("blocked", "You can't follow this user");
            if (me.followees.add(u.id)) st.notify(u.id, "new_follower_friends_found", me.id, null, null, null, "started following you");
            JSONObject d = new JSONObject();
            st.addUserFull(d, u, me);
            return d;
        });
        s.post("user/{id}/un-follow", r -> {
            Store.User me = r.me(), u = st.user(r.id());
            me.followees.remove(u.id);
            JSONObject d = new JSONObject();
            st.addUserFull(d, u, me);
            return d;
        });
        s.get("user/{id}/followers", r -> { r.me(); return userList(st, r, st.followers(st.user(r.id()).id)); });
        s.get("user/{id}/followees", r -> { r.me(); return userList(st, r, st.user(r.id()).followees); });
        s.get("user/{id}/friends", r -> { r.me(); return userList(st, r, st.friends(st.user(r.id()).id)); });
        s.get("user/extended-suggestions", r -> {
            Store.User me = r.me();
            Set<Long> myFriends = st.friends(me.id);
            List<Store.User> all = st.users.values().stream().filter(u -> u.active && u.id != me.id && !me.followees.contains(u.id) && !me.skipped.contains(u.id)
                    && !st.blockedEither(me.id, u.id)).sorted(Comparator.comparingLong(u -> -st.friends(u.id).stream().filter(myFriends::contains).count())).toList();
            JSONObject d = new JSONObject(), hosted = new JSONObject(), joined = new JSONObject();
            d.put("conversations", new JSONObject()).put("user_common_friends", new JSONObject());
            for (Store.User u : Store.page(d, "user_list", all, r.page(), r.s("list_id"))) {
                st.addUserFull(d, u, me);
                d.getJSONArray("user_list").put(st.userJson(u));
                JSONArray h = new JSONArray(), p = new JSONArray();
                for (Store.Conv c : st.convs.values()) if (c.canSee(me.id) && c.active()) {
                    if (c.host(u.id)) { h.put(c.id); st.addConv(d, c, me); } else if (c.member(u.id) && c.pub()) { p.put(c.id); st.addConv(d, c, me); }
                }
                hosted.put(String.valueOf(u.id), h);
                joined.put(String.valueOf(u.id), p);
            }
            return d.put("hosted_conversations", hosted).put("participated_conversations", joined);
        });
        s.post("user/{id}/skip-suggestion", r -> { r.me().skipped.add(st.user(r.id()).id); return new JSONObject(); });
        s.post("user/{id}/block", r -> {
            Store.User me = r.me(), u = st.user(r.id());
            if (u.id == me.id) throw ApiError.of("cannot_block_self", "You can't block yourself");
            me.blocked.add(u.id);
            me.followees.remove(u.id);
            u.followees.remove(me.id);
            return new JSONObject().put("status", "blocked");
        });
        s.post("user/{id}/request-to-update-profile", r -> { st.user(r.id()).updateRequests.add(r.me().id); return new JSONObject(); });
        s.get("user/{id}/get-secret-message-details", r -> {
            Store.User me = r.me(), u = st.user(r.id());
            if (u.id == me.id || st.blockedEither(me.id, u.id)) throw new ApiError(200, "sm_not_allowed", "You can't send a secret message to this user", "sm_not_allowed");
            Store.Conv c = st.convs.values().stream().filter(x -> x.kind.equals("secret_messaging") && !x.status.equals("deleted")
                    && ((x.creator == me.id && x.secretWith == u.id) || (x.creator == u.id && x.secretWith == me.id))).findFirst().orElse(null);
            if (c == null) {
                c = st.new Conv();
                c.kind = "secret_messaging"; c.visibility = Store.SECRET; c.creator = me.id; c.secretWith = u.id; c.title = u.name; c.permalink = "sm" + c.id;
                c.members.addAll(List.of(me.id, u.id));
                st.convs.put(c.id, c);
            }
            JSONObject d = new JSONObject().put("conversation_id", c.id);
            st.addConv(d, c, me);
            return d;
        });
        s.post("user/add-tags", r -> {
            Store.User me = r.me();
            List<Long> ids = st.tagIdsFor(r.a("tags"));
            me.tagIds.clear(); // the tag editor sends the user's whole list
            me.tagIds.addAll(ids);
            me.touch();
            JSONObject d = new JSONObject().put("tag_ids", new JSONArray(ids)).put("ghost_tags", new JSONArray());
            st.addTags(d, ids);
            return d;
        });
        s.post("user/personalized-feed-settings/update/message", r -> {
            Store.Msg m = st.msg(r.l("message_id"));
            if (r.s("preference").equals("hide")) r.me().hiddenMsgs.add(m.id); else r.me().hiddenMsgs.remove(m.id);
            return new JSONObject();
        });
        s.post("user/personalized-feed-settings/update/conversation", r -> {
            Store.Conv c = st.conv(r.l("conversation_id"));
            if (r.s("preference").equals("hide")) r.me().hiddenConvs.add(c.id); else r.me().hiddenConvs.remove(c.id);
            return new JSONObject();
        });
        s.post("user/import-contacts", r -> {
            Store.User me = r.me();
            JSONArray list = r.a("contact_details");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.optJSONObject(i);
                if (c == null) continue;
                String e = AuthApi.digits(c.optString("e164_phone_number")), key = e.isEmpty() ? AuthApi.digits(c.optString("dialing_code")) + AuthApi.digits(c.optString("phone_no")) : e;
                Store.User u = st.userByPhone(key);
                if (u != null && u.id != me.id) me.contacts.add(u.id);
            }
            me.contactsSynced = Store.now();
            return contacts(me);
        });
        s.get("user/import-contacts/last-sync-details", r -> contacts(r.me()));
        s.get("user/get-upload-params", r -> {
            r.me();
            JSONObject d = new JSONObject();
            for (String kind : new String[]{"images", "videos", "profile_pics", "profile_cover_pics"}) {
                JSONArray names = r.a(kind);
                if (names.isEmpty()) continue;
                JSONObject m = new JSONObject();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i), key = st.token();
                    Store.Upload u = new Store.Upload();
                    u.name = name.replaceAll("[^A-Za-z0-9._-]", "_");
                    u.type = java.net.URLConnection.guessContentTypeFromName(u.name) == null ? "application/octet-stream" : java.net.URLConnection.guessContentTypeFromName(u.name);
                    st.uploads.put(key, u);
                    String url = st.base + "files/" + key + "/" + u.name;
                    JSONObject o = new JSONObject().put("post_url", st.base + "upload/" + key).put("url", url).put("file_name", u.name)
                            .put("post_fields", new JSONObject().put("key", key).put("Content-Type", u.type));
                    if (!kind.equals("videos")) o.put("href", url);
                    m.put(name, o);
                }
                d.put(kind, m);
            }
            return d;
        });
        s.post("report-abuse/user", r -> report(st, r, "user", st.user(r.l("reported_user_id")).id));
    }

    static JSONObject report(Store st, Req r, String kind, long id) {
        st.reports.add(new JSONObject().put("kind", kind).put("id", id).put("by", r.me().id).put("params", r.p));
        return new JSONObject().put("status", "unhandled");
    }

    static JSONObject contacts(Store.User me) {
        return new JSONObject().put("total_contacts_on_pepo", me.contacts.size()).put("address_book_last_synced_at", me.contactsSynced).put("user_ids", new JSONArray(me.contacts));
    }

    static JSONObject userList(Store st, Req r, Collection<Long> ids) {
        JSONObject d = new JSONObject();
        for (long id : Store.page(d, "user_list", new ArrayList<>(ids), r.page(), r.s("list_id"))) {
            st.addUserFull(d, st.users.get(id), r.me());
            d.getJSONArray("user_list").put(st.userJson(st.users.get(id)));
        }
        return d;
    }
}
