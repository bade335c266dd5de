// Part of the replacement backend server (stand-in for the app's API): conversations (channels) - start,
// details, settings, membership, invites, co-host/participation requests, host inbox, live Q&A, backgrounds.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;
import java.util.stream.Collectors;

class ConversationApi {
    static void register(PepoServer s) {
        Store st = s.store;
        // channel lists (Conversation.fetchChats): view my_chats|hosted_chats|my_favorite_chats|secret_my_chats (secret messages), discover (public channels the user is
        // not in), or profile_chats|profile_hosted_chats of profile_user_id; rows as pushActivity's, newest first; a scroll_direction pages to rows older than pagination_timestamp
        s.get("activity/feed", r -> {
            Store.User me = r.me();
            long uid = r.has("profile_user_id") ? r.l("profile_user_id") : me.id;
            String view = r.s("view");
            double before = r.has("scroll_direction") ? r.d("pagination_timestamp") : Double.MAX_VALUE;
            JSONObject d = new JSONObject().put("result_type", "activities").put("view", view).put("conversations", new JSONObject());
            JSONArray rows = new JSONArray();
            st.convs.values().stream().filter(c -> c.kind.equals("secret_messaging") == view.equals("secret_my_chats") && c.canRead(me.id) && c.uts < before
                    && (view.endsWith("hosted_chats") ? c.host(uid) : view.equals("my_favorite_chats") ? c.faves.contains(uid) : view.equals("discover") ? c.pub() && c.active() && !c.member(uid) : c.member(uid)))
                    .sorted(Comparator.comparingDouble((Store.Conv c) -> -c.uts)).limit(20).forEach(c -> {
                        rows.put(new JSONObject().put("id", "c" + c.id).put("entity_type", "conversation").put("entity_id", c.id).put("kind", "conversation")
                                .put("uts", c.uts).put("pagination_timestamp", c.uts).put("timestamp", c.ts).put("payload", new JSONObject().put("user_id", c.creator).put("conversation_id", c.id)));
                        st.addConv(d, c, me);
                    });
            return d.put("activities", rows);
        });
        s.post("conversation/start", r -> {
            Store.User me = r.me();
            JSONObject in = r.o("conversation"), ext = r.o("conversation_extended_details");
            String title = in.optString("title").trim(), vis = Store.visibility(in.optString("visibility", Store.PUBLIC));
            if (title.isEmpty()) throw ApiError.of("title_required", "Please give your channel a title");
            if (vis == null) throw ApiError.of("invalid_visibility", "Please choose who can see the channel");
            Store.Conv c = st.new Conv();
            c.creator = me.id; c.title = title; c.visibility = vis; c.members.add(me.id);
            c.broadcast = in.optInt("broadcast"); c.image = in.optString("image_url"); c.coverId = in.optString("pepo_cover_id");
            c.coHostsCanAdd = in.optInt("co_hosts_can_add_other_co_hosts", 1); c.coHostReqAllowed = in.optInt("request_co_host_allowed", 1);
            c.amaAllowed = in.optInt("hosts_accepting_ama_post");
            c.description = ext.optString("description");
            c.permalink = freePermalink(st, ext.optString("permalink", title), 0);
            c.tagIds.addAll(st.tagIdsFor(r.a("tags")));
            setPlace(st, c, ext.optString("included_place_entity_id"), r.o("included_entities"));
            st.convs.put(c.id, c);
            for (Object o : r.a("co_host_user_ids")) invite(st, c, me, Req.num(String.valueOf(o)), true);
            Set<Long> invitees = new LinkedHashSet<>();
            for (Object o : r.a("invitee_user_ids")) invitees.add(Req.num(String.valueOf(o)));
            if (r.flag("invite_all_friends")) invitees.addAll(st.friends(me.id));
            for (Object o : r.a("excluded_invitee_user_ids")) invitees.remove(Req.num(String.valueOf(o)));
            for (long u : invitees) invite(st, c, me, u, false);
            JSONObject d = new JSONObject().put("conversation", new JSONObject().put("id", c.id).put("title", c.title).put("image_url", c.image));
            st.addConv(d, c, me);
            pushActivity(st, me.id, c, "create", null);
            return d;
        });
        s.get("conversation/start-suggestions", r -> {
            r.me();
            String text = (r.s("title") + " " + r.s("description")).toLowerCase();
            JSONArray ghost = new JSONArray();
            st.tags.forEach((id, n) -> { if (text.contains(n.toLowerCase())) ghost.put(new JSONObject().put("id", id).put("name", n)); });
            return new JSONObject().put("permalink", new JSONObject().put("url_prefix", st.base + "c/").put("permalink", freePermalink(st, r.s("title"), 0))).put("ghost_tags", ghost);
        });
        s.get("conversation/{id}/get-details", r -> {
            Store.User me = r.me();
            Store.Conv c = visible(st, r, me);
            JSONObject d = new JSONObject().put("conversation", st.convJson(c)).put("ghost_tags", new JSONArray()).put("request_button_state", buttonState(c, me.id));
            st.addConv(d, c, me);
            members(st, d, c, me, new ArrayList<>(c.members));
            return d.put("result_type", "user_list");
        });
        s.get("conversation/{id}/get-preview-details", r -> {
            Store.User me = r.me();
            Store.Conv c = visible(st, r, me);
            JSONObject d = new JSONObject().put("result_type", "user_list").put("user_list", new JSONArray());
            c.members.stream().limit(5).forEach(u -> d.getJSONArray("user_list").put(st.userJson(st.users.get(u))));
            st.addConv(d, c, me);
            return d.put("total_inviters", c.invited.contains(me.id) || c.cohostInvited.contains(me.id) ? 1 : 0).put("is_locked", c.canRead(me.id) ? 0 : 1)
                    .put("request_button_state", buttonState(c, me.id));
        });
        s.get("conversation/get-permissions", r -> {
            Store.User me = r.me();
            JSONObject d = new JSONObject();
            if (r.l("conversation_id") > 0) { Store.Conv c = st.conv(r.l("conversation_id")); st.addConv(d, c, me); return d.put("selected_conversation_id", c.id); }
            st.convs.values().stream().filter(c -> c.canPost(me.id) && c.member(me.id)).forEach(c -> st.addConv(d, c, me));
            return d.put("selected_conversation_id", 0);
        });
        s.post("conversation/{id}/join", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.id());
            if (!c.active()) throw ApiError.of("conversation_not_active", "This channel is closed");
            boolean invited = c.invited.contains(me.id) || c.cohostInvited.contains(me.id);
            if (c.blocked.contains(me.id) || (!c.pub() && !invited)) throw ApiError.of("join_not_allowed", "You need an invite to join this channel");
            c.members.add(me.id);
            if (c.cohostInvited.remove(me.id)) c.cohosts.add(me.id);
            c.invited.remove(me.id);
            c.touch();
            JSONObject d = new JSONObject();
            st.addConv(d, c, me);
            pushActivity(st, me.id, c, "join", null);
            return d;
        });
        s.post("conversation/{id}/leave", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.id());
            if (c.creator == me.id) throw ApiError.of("creator_cannot_leave", "The host can't leave the channel");
            if (!c.members.remove(me.id)) throw ApiError.of("not_a_participant", "You are not in this channel");
            c.cohosts.remove(me.id);
            c.faves.remove(me.id);
            c.touch();
            JSONObject d = new JSONObject();
            st.addConv(d, c, me);
            return d.put("views_to_remove_from", new JSONArray().put("my_chats").put("hosted_chats").put("my_favorite_chats"));
        });
        s.post("conversation/{id}/fave", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.id());
            if (!c.canRead(me.id)) throw ApiError.of("not_allowed", "You can't like this channel");
            if (r.flag("starred")) c.faves.add(me.id); else c.faves.remove(me.id);
            JSONObject d = new JSONObject();
            st.addConv(d, c, me);
            return d;
        });
        status(s, "archive", "active", "archived", "conversation_archived", "closed the channel");
        status(s, "reopen", "archived", "active", "conversation_reopened", "reopened the channel");
        status(s, "delete", null, "deleted", "conversation_deleted", "deleted the channel");
        edit(s, "update/title", "edit_conversation_title", (r, c) -> {
            String t = r.s("title");
            if (t.isEmpty() || t.length() > 80) throw ApiError.of("invalid_title", "Title must be 1 to 80 characters");
            c.title = t;
            notifyMembers(st, c, r.me(), "conversation_title_update", "renamed the channel to " + t);
        });
        edit(s, "update/description", "edit_conversation_description", (r, c) -> c.description = r.s("description"));
        edit(s, "update/bg-image-url", "edit_conversation_bg_image", (r, c) -> {
            c.image = r.s("bg_image_url"); c.coverId = r.s("pepo_cover_id");
            notifyMembers(st, c, r.me(), "conversation_bg_update", "changed the channel background");
        });
        edit(s, "update/broadcast-mode", "edit_conversation_broadcast_mode", (r, c) -> {
            if (r.p.has("broadcast")) c.broadcast = r.i("broadcast");
            if (r.p.has("co_hosts_can_add_other_co_hosts")) c.coHostsCanAdd = r.i("co_hosts_can_add_other_co_hosts");
            if (r.p.has("request_co_host_allowed")) c.coHostReqAllowed = r.i("request_co_host_allowed");
            if (r.p.has("hosts_accepting_ama_post")) c.amaAllowed = r.i("hosts_accepting_ama_post");
        });
        edit(s, "update/location", "edit_conversation_location", (r, c) -> setPlace(st, c, r.s("included_place_entity_id"), r.o("included_entities")));
        edit(s, "remove/location", "edit_conversation_location", (r, c) -> c.placeId = "");
        edit(s, "update/visibility", "edit_conversation_visibility", (r, c) -> {
            String vis = Store.visibility(r.s("visibility"));
            if (vis == null) throw ApiError.of("invalid_visibility", "Unknown visibility");
            c.visibility = vis;
        });
        edit(s, "update/tags", "edit_conversation_tags", (r, c) -> { c.tagIds.clear(); c.tagIds.addAll(st.tagIdsFor(r.a("tags"))); });
        s.get("conversation/validate-permalink", r -> {
            r.me();
            String p = slug(r.s("permalink"));
            boolean ok = !p.isEmpty() && p.equals(freePermalink(st, p, r.l("conversation_id")));
            return new JSONObject().put("is_available", ok ? 1 : 0).put("permalink", p);
        });
        s.post("conversation/{id}/update-permalink", r -> {
            Store.Conv c = hostOnly(st, r, true);
            String p = slug(r.s("permalink"));
            if (p.isEmpty() || !p.equals(freePermalink(st, p, c.id))) throw ApiError.of("permalink_taken", "This link is already taken");
            c.permalink = p; c.touch();
            JSONObject d = new JSONObject().put("update", true).put("permalink", p).put("url_prefix", st.base + "c/");
            st.addConv(d, c, r.me()); // with its share info, which the app's details hold
            return d;
        });
        s.post("conversation/{id}/block-user", r -> {
            Store.Conv c = hostOnly(st, r, false);
            long u = st.user(r.l("block_user_id")).id;
            if (c.creator == u) throw ApiError.of("cannot_block_host", "The host can't be removed");
            c.members.remove(u); c.cohosts.remove(u); c.invited.remove(u); c.blocked.add(u); c.touch();
            return new JSONObject();
        });
        s.get("conversation/participants/list", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.l("conversation_id"));
            if (!c.canSee(me.id)) throw ApiError.notFound("conversation");
            return pagedUsers(st, r, c, c.members);
        });
        s.get("conversation/at-mention/list", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.l("conversation_id"));
            if (!c.canRead(me.id)) throw ApiError.notFound("conversation");
            JSONObject d = pagedUsers(st, r, c, c.members.stream().filter(u -> u != me.id).toList());
            d.getJSONObject("meta").put("q", r.s("q"));
            return d;
        });
        s.get("conversation/join-suggestion", r -> {
            Store.User me = r.user; // null before the sign-up's log-in
            List<Long> tagIds = new ArrayList<>();
            for (Object t : r.a("tags")) st.tags.forEach((id, n) -> { if (n.equalsIgnoreCase(String.valueOf(t)) || String.valueOf(id).equals(String.valueOf(t))) tagIds.add(id); });
            List<Store.Conv> all = st.convs.values().stream().filter(c -> c.pub() && c.active() && (me == null || !c.member(me.id) && c.canSee(me.id)))
                    .sorted(Comparator.comparingInt((Store.Conv c) -> -(int) c.tagIds.stream().filter(tagIds::contains).count()).thenComparingInt(c -> -c.members.size())).toList();
            return convList(st, r, me, all);
        });
        s.get("conversation/message-post-suggestion-v2", r -> {
            Store.User me = r.me();
            String q = r.s("q").toLowerCase();
            JSONObject d = convList(st, r, me, st.convs.values().stream().filter(c -> c.member(me.id) && c.canPost(me.id) && c.title.toLowerCase().contains(q))
                    .sorted(Comparator.comparingLong(c -> -c.pts)).toList());
            d.getJSONObject("meta").put("q", r.s("q")).put("is_first_page", r.page() <= 1 ? 1 : 0); // ChooseChannelFragment reads both
            return d;
        });
        s.get("conversation/get-backgrounds", r -> {
            r.me();
            double before = r.d("pagination_timestamp") > 0 ? r.d("pagination_timestamp") : Double.MAX_VALUE;
            JSONArray list = new JSONArray();
            st.uploads.entrySet().stream().filter(e -> e.getValue().bytes != null && e.getValue().type.startsWith("image/")).forEach(e -> {
                double ts = st.uploads.keySet().stream().toList().indexOf(e.getKey()) + 1;
                if (ts < before) list.put(new JSONObject().put("pagination_timestamp", ts).put("image_url_template", st.base + "files/" + e.getKey() + "/{{size}}/" + e.getValue().name));
            });
            return new JSONObject().put("allowed_sizes", new JSONArray().put("original")).put("result_type", "backgrounds").put("backgrounds", list);
        });
        s.post("conversation/{id}/request-to-co-host", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.id());
            if (!c.member(me.id) || c.host(me.id) || c.coHostReqAllowed == 0) throw ApiError.of("request_not_allowed", "You can't ask to co-host this channel");
            c.coHostReqs.put(me.id, Store.now());
            pushInbox(st, c);
            return new JSONObject().put("request_button_state", "requested");
        });
        s.post("conversation/{id}/request-to-participate", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.id());
            if (c.member(me.id) || c.pub() || !c.canSee(me.id)) throw ApiError.of("request_not_allowed", "You can't ask to join this channel");
            c.partReqs.put(me.id, Store.now());
            pushInbox(st, c);
            return new JSONObject().put("request_button_state", "requested");
        });
        s.get("conversation/{id}/inbox", r -> {
            Store.Conv c = hostOnly(st, r, false);
            JSONArray tabs = r.a("supported_tabs").isEmpty() ? new JSONArray(List.of("ama_post_requests", "co_host_requests", "participation_requests")) : r.a("supported_tabs");
            String tab = r.has("landing_tab") ? r.s("landing_tab") : tabs.optString(0);
            JSONObject d = new JSONObject().put("inbox_tabs", tabs).put("meta", new JSONObject().put("current_tab", tab).put("filter", "pending"));
            // the landing tab's first page comes in the same answer (HostInbox reads it from there)
            if (tab.equals("ama_post_requests")) amaPosts(st, r, c, d); else requestList(st, r, c, tab.equals("co_host_requests"), d);
            st.addConv(d, c, r.me());
            return d;
        });
        s.get("conversation/{id}/inbox/ama-posts", r -> amaPosts(st, r, hostOnly(st, r, false), new JSONObject()));
        requests(s, "co-host-requests", true);
        requests(s, "participation-requests", false);
        respond(s, "respond-request-to-co-host", true);
        respond(s, "respond-request-to-participate", false);
        s.post("conversation/{id}/go-online-for-ama-post", r -> {
            Store.Conv c = hostOnly(st, r, false);
            long expiry = r.l("expiry") > 0 ? r.l("expiry") : 3600;
            c.hostLive = r.me().id; c.hostLiveExpiry = expiry > Store.now() ? expiry : Store.now() + expiry; c.amaAllowed = 1; c.touch();
            JSONObject d = new JSONObject();
            st.addConv(d, c, r.me());
            return d;
        });
        s.post("conversation/{id}/go-offline-for-ama-post", r -> {
            Store.Conv c = hostOnly(st, r, false);
            c.hostLive = 0; c.hostLiveExpiry = 0; c.touch();
            JSONObject d = new JSONObject();
            st.addConv(d, c, r.me());
            return d;
        });
        for (String list : new String[]{"invitee-list", "co-host-list"}) s.get("conversation/invite/" + list, r -> {
            Store.User me = r.me();
            Store.Conv c = r.l("conversation_id") > 0 ? st.conv(r.l("conversation_id")) : null;
            Set<Long> followers = st.followers(me.id), friends = st.friends(me.id), cand = new LinkedHashSet<>(friends);
            cand.addAll(followers);
            cand.addAll(me.followees);
            if (list.equals("co-host-list") && c != null) { cand.clear(); cand.addAll(c.members); cand.removeAll(c.cohosts); cand.remove(c.creator); }
            cand.removeIf(u -> st.blockedEither(me.id, u) || (c != null && c.blocked.contains(u)));
            JSONObject d = pagedUsers(st, r, c, new ArrayList<>(cand));
            long invF = c == null ? 0 : followers.stream().filter(c.invited::contains).count(), invFr = c == null ? 0 : friends.stream().filter(c.invited::contains).count();
            d.put("relationship_data", new JSONObject().put("total_followers", followers.size()).put("total_friends", friends.size())
                    .put("already_invited_added_followers", invF).put("already_invited_added_friends", invFr));
            d.put("invite_permissions", new JSONObject().put("can_invite_followers", 1).put("can_invite_friends", 1));
            if (c != null) st.put(d, "conversation_share_info", c.id, st.convShare(c));
            return d;
        });
        s.post("conversation/invite/send-as-invitee", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.l("conversation_id"));
            if (st.permissions(c, me.id).getInt("add_invitee_to_conversation") == 0)
                throw ApiError.of("invite_not_allowed", "You can't invite people to this channel");
            Set<Long> to = new LinkedHashSet<>();
            if (r.l("invitee_id") > 0) to.add(st.user(r.l("invitee_id")).id);
            if (r.flag("invite_all_followers")) to.addAll(st.followers(me.id));
            if (r.flag("invite_all_friends")) to.addAll(st.friends(me.id));
            for (long u : to) invite(st, c, me, u, false);
            return new JSONObject().put("total_invited", to.size());
        });
        s.post("conversation/invite/send-as-co-host", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.l("conversation_id"));
            if (st.permissions(c, me.id).getInt("add_co_host_to_conversation") == 0) throw ApiError.of("invite_not_allowed", "You can't add co-hosts to this channel");
            invite(st, c, me, st.user(r.l("invitee_id")).id, true);
            return new JSONObject();
        });
        s.get("fetch-share-content", r -> { Store.Conv c = visible(st, r, r.me()); return new JSONObject().put("share_url", st.convUrl(c)); });
        s.post("report-abuse/conversation", r -> UserApi.report(st, r, "conversation", st.conv(r.l("conversation_id")).id));
    }

    interface Edit { void apply(Req r, Store.Conv c); }

    /** An "update/..." setting: needs the given permission; bumps uts and answers the tables. */
    static void edit(PepoServer s, String path, String permission, Edit e) {
        s.post("conversation/{id}/" + path, r -> {
            Store.User me = r.me();
            Store.Conv c = s.store.conv(r.id());
            if (s.store.permissions(c, me.id).getInt(permission) == 0) throw ApiError.of("not_allowed", "Only the hosts can change this");
            e.apply(r, c);
            c.touch();
            JSONObject d = new JSONObject();
            s.store.addConv(d, c, me);
            return d;
        });
    }

    static void status(PepoServer s, String action, String from, String to, String kind, String text) {
        s.post("conversation/{id}/" + action, r -> {
            Store.Conv c = hostOnly(s.store, r, true);
            if (from != null && !c.status.equals(from)) throw ApiError.of("invalid_status", "This channel is already " + c.status);
            c.status = to; c.touch();
            notifyMembers(s.store, c, r.me(), kind, text);
            JSONObject d = new JSONObject();
            s.store.put(d, "conversations", c.id, s.store.convJson(c));
            return d;
        });
    }

    static void requests(PepoServer s, String path, boolean cohost) {
        s.get("conversation/{id}/inbox/" + path, r -> requestList(s.store, r, hostOnly(s.store, r, false), cohost, new JSONObject()));
    }

    /** A page of join or co-host requests into d (its meta kept). */
    static JSONObject requestList(Store st, Req r, Store.Conv c, boolean cohost, JSONObject d) {
        Map<Long, Long> reqs = cohost ? c.coHostReqs : c.partReqs;
        double before = r.d("pagination_timestamp") > 0 ? r.d("pagination_timestamp") : Double.MAX_VALUE;
        List<Map.Entry<Long, Long>> all = reqs.entrySet().stream().filter(e -> e.getValue() < before).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).toList();
        d.put("result_type", "user_list").put("user_list", new JSONArray());
        for (Map.Entry<Long, Long> e : all.subList(0, Math.min(Store.PAGE, all.size()))) {
            st.addUserFull(d, st.users.get(e.getKey()), r.me());
            // each entry is the requester's user row (the app stores the entries as users) with its cursor
            d.getJSONArray("user_list").put(st.userJson(st.users.get(e.getKey())).put("pagination_timestamp", e.getValue()));
        }
        JSONObject meta = d.optJSONObject("meta") == null ? new JSONObject() : d.getJSONObject("meta");
        return d.put("meta", meta.put("total_requests", reqs.size()).put("has_more", all.size() > Store.PAGE ? 1 : 0));
    }

    /** A page of the channel's guest (Q&A) posts with the given filter into d (its meta kept). */
    static JSONObject amaPosts(Store st, Req r, Store.Conv c, JSONObject d) {
        String filter = r.has("filter") ? r.s("filter") : "pending";
        List<Store.Ama> all = st.amas.values().stream().filter(a -> a.conv == c.id && (filter.equals("all") || a.status.equals(filter))).toList();
        int page = r.page();
        List<Store.Ama> items = Store.page(d, "ama_posts", all, page, "");
        boolean more = d.getJSONObject("meta").getInt("has_more") == 1;
        d.getJSONObject("meta").put("filter", filter).put("has_down_page", more ? 1 : 0).put("down_page_payload", new JSONObject().put("page", page + 1))
                .put("has_up_page", 0).put("up_page_payload", new JSONObject());
        for (Store.Ama a : items) {
            d.getJSONArray("ama_posts").put(MessageApi.amaJson(st, a, d));
            st.addUserFull(d, st.users.get(a.user), r.me());
            if (a.acceptedMessageId > 0) st.addMsg(d, st.msgs.get(a.acceptedMessageId), r.me());
        }
        return d;
    }

    static void respond(PepoServer s, String path, boolean cohost) {
        s.post("conversation/{id}/" + path, r -> {
            Store.Conv c = hostOnly(s.store, r, cohost);
            long u = r.l("requester_id");
            if ((cohost ? c.coHostReqs : c.partReqs).remove(u) == null) throw ApiError.notFound("request");
            if (r.flag("status")) { c.members.add(u); if (cohost) c.cohosts.add(u); c.touch(); }
            pushInbox(s.store, c);
            JSONObject d = new JSONObject();
            s.store.addConv(d, c, r.me());
            return d;
        });
    }

    static Store.Conv visible(Store st, Req r, Store.User me) {
        Store.Conv c = st.conv(r.args.isEmpty() ? r.l("conversation_id") : r.id());
        if (!c.canSee(me.id)) throw ApiError.notFound("conversation");
        return c;
    }

    static Store.Conv hostOnly(Store st, Req r, boolean creator) {
        Store.User me = r.me();
        Store.Conv c = st.conv(r.id());
        if (creator ? c.creator != me.id : !c.host(me.id)) throw ApiError.of("not_allowed", "Only the hosts can do this");
        return c;
    }

    static String buttonState(Store.Conv c, long u) {
        if (c.member(u) || c.invited.contains(u) || c.cohostInvited.contains(u)) return c.member(u) && !c.host(u) && c.coHostReqs.containsKey(u) ? "requested" : "go";
        if (c.partReqs.containsKey(u)) return "requested";
        return c.pub() ? "go" : "request";
    }

    static void invite(Store st, Store.Conv c, Store.User by, long uid, boolean cohost) {
        Store.User u = st.users.get(uid);
        if (u == null || !u.active || uid == by.id || st.blockedEither(by.id, uid) || c.blocked.contains(uid)) return;
        if (cohost) { if (c.member(uid)) c.cohosts.add(uid); else c.cohostInvited.add(uid); }
        else if (!c.member(uid)) c.invited.add(uid);
        c.touch();
        st.notify(uid, "invites", by.id, c, null, null, cohost ? "invited you to co-host " + c.title : "invited you to " + c.title);
    }

    static void notifyMembers(Store st, Store.Conv c, Store.User by, String kind, String text) {
        for (long u : c.members) st.notify(u, kind, by.id, c, null, null, text);
    }

    static void setPlace(Store st, Store.Conv c, String key, JSONObject included) {
        JSONObject e = included.optJSONObject(key);
        if (e == null && included.length() > 0) e = included.optJSONObject(included.keys().next());
        if (e != null) c.placeId = st.entity(e.put("content_type", "place"));
    }

    static String slug(String s) { return s.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }

    static String freePermalink(Store st, String want, long self) {
        String base = slug(want).isEmpty() ? "channel" : slug(want), p = base;
        for (int i = 2; ; i++) {
            String cand = p;
            if (st.convs.values().stream().noneMatch(c -> c.id != self && c.permalink.equals(cand))) return p;
            p = base + "-" + i;
        }
    }

    static void pushInbox(Store st, Store.Conv c) {
        JSONObject payload = new JSONObject().put("result_type", "counts")
                .put("counts", new JSONArray().put(new JSONObject().put("entity_type", "inbox_stats").put("entity_id", c.id)))
                .put("inbox_stats", new JSONObject().put(String.valueOf(c.id), st.inboxStats(c)));
        List<Long> hosts = new ArrayList<>(c.cohosts);
        hosts.add(c.creator);
        hosts.forEach(h -> st.push(h, "userQueue", payload));
    }

    /** A channel-list row for one user (the app's FeedData: id, entity_type/id, kind, uts, pagination_timestamp, payload) in the
     *  views the app names (ViewFeedFragment/SecretChannelsFragment: my_chats, hosted_chats, my_favorite_chats, secret_my_chats). */
    static void pushActivity(Store st, long uid, Store.Conv c, String action, Store.Msg m) {
        Store.User u = st.users.get(uid);
        if (u == null || !c.canRead(uid)) return;
        List<String> views = new ArrayList<>();
        if (c.kind.equals("secret_messaging")) views.add("secret_my_chats");
        else {
            if (c.member(uid)) views.add("my_chats");
            if (c.host(uid)) views.add("hosted_chats");
            if (c.faves.contains(uid)) views.add("my_favorite_chats");
        }
        double ts = st.uts();
        JSONObject payload = new JSONObject().put("user_id", m == null ? uid : m.user).put("action", action).put("conversation_id", c.id);
        if (m != null) payload.put("message_id", m.id);
        JSONObject p = new JSONObject().put("result_type", "activities").put("activity_type", "conversation").put("views", new JSONArray(views))
                .put("activities", new JSONArray().put(new JSONObject().put("id", "c" + c.id).put("entity_type", "conversation").put("entity_id", c.id)
                        .put("kind", m == null ? "conversation" : "message").put("uts", ts).put("pagination_timestamp", ts).put("timestamp", Store.now()).put("payload", payload)));
        st.addConv(p, c, u);
        if (m != null) st.addMsg(p, m, u);
        // a new post for the user's feed: the app's ContentUpdateModel counts pushed feed_activities for its "new posts" bar
        if (m != null && m.parent == 0 && FeedApi.feedKeep(st, u).test(m))
            st.put(p, "feed_activities", "fa_" + m.id, new JSONObject().put("message_id", m.id).put("conversation_id", m.conv).put("kind", "message_activity").put("uts", m.uts));
        st.push(uid, "userQueue", p);
    }

    static JSONObject pagedUsers(Store st, Req r, Store.Conv c, Collection<Long> ids) {
        String q = r.s("q").toLowerCase();
        List<Long> all = ids.stream().filter(u -> st.users.containsKey(u) && st.users.get(u).active && st.users.get(u).name.toLowerCase().contains(q)).collect(Collectors.toList());
        JSONObject d = new JSONObject();
        members(st, d, c, r.me(), Store.page(d, "user_list", all, r.page(), r.s("list_id")));
        return d;
    }

    /** Users with their association to the conversation (user_conversation_associations keyed by user id). */
    static void members(Store st, JSONObject d, Store.Conv c, Store.User me, List<Long> ids) {
        if (!d.has("user_list")) d.put("user_list", new JSONArray());
        Store.table(d, "user_conversation_associations"); // the app's lists read it even before a channel exists (creation)
        JSONArray out = d.getJSONArray("user_list");
        for (long u : ids) {
            st.addUserFull(d, st.users.get(u), me);
            out.put(st.userJson(st.users.get(u)));
            if (c != null) st.put(d, "user_conversation_associations", u, new JSONObject().put("is_creator", c.creator == u ? 1 : 0).put("is_co_host", c.cohosts.contains(u) ? 1 : 0)
                    .put("is_participant", c.member(u) ? 1 : 0).put("already_invited", c.invited.contains(u) || c.cohostInvited.contains(u) ? 1 : 0)
                    .put("is_blocked", c.blocked.contains(u) ? 1 : 0).put("is_faved", c.faves.contains(u) ? 1 : 0));
            else st.put(d, "user_conversation_associations", u, new JSONObject().put("is_creator", 0).put("is_co_host", 0).put("is_participant", 0).put("already_invited", 0).put("is_blocked", 0).put("is_faved", 0));
        }
    }

    static JSONObject convList(Store st, Req r, Store.User me, List<Store.Conv> all) {
        JSONObject d = new JSONObject();
        for (Store.Conv c : Store.page(d, "conversation_list", all, r.page(), r.s("list_id"))) {
            st.addConv(d, c, me);
            d.getJSONArray("conversation_list").put(new JSONObject().put("e_type", "conversation").put("e_id", c.id).put("id", c.id));
        }
        return d;
    }
}
