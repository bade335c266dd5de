// Part of the replacement backend server (stand-in for the app's API): all state, in memory, and the
// entity tables the app caches (data.<table>.<id> = {id, uts, ...}; uts is bumped on every change).
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.*;
import java.util.stream.Collectors;

public class Store {
    static final String COOKIE = "pepo_session";
    static final int PAGE = 20;
    /** Visibility values as the app reads and sends them (BasicConversationData, ChatPrivacyFragment). */
    static final String PUBLIC = "publicly", PRIVATE = "privately", SECRET = "secretly";
    static final List<String> LINK_KEYS = List.of("facebook_url", "twitter_url", "instagram_username", "linkedin_url", "website_url", "medium_username", "snapchat_username");

    /** The app's visibility for a value it or an older client sends ("public" is taken as "publicly"); null if unknown. */
    static String visibility(String v) {
        v = v == null ? "" : v.trim().toLowerCase();
        for (String x : List.of(PUBLIC, PRIVATE, SECRET)) if (v.equals(x) || x.startsWith(v) && v.length() >= 6) return x;
        return null;
    }
    final SecureRandom random = new SecureRandom();
    String base;
    SocketHub hub;
    private long nextId = 1;
    private double lastUts;

    class User {
        long id = newId(); double uts = uts(); boolean active = true;
        String name = "", img = "", cover = "", badge = "not_verified", bio = "", phone = "", dialing = "", email = "",
                pendingEmail = "", cityText = "", cityId = "", fbVisibility = "none", deviceToken = "",
                /** Facebook: the access token stands for the Facebook identity (same token, same user); fbId as the app sent it. */
                fbToken = "", fbId = "";
        boolean emailVerified;
        long contactsSynced, feedSeen;
        /** user_profiles.external_links: the keys the app's SocialLinks reads and its edit page sends. */
        JSONObject links = new JSONObject();
        /** The web settings pages' switches (SettingsPages): page -> {switch: 0/1}; a switch not saved yet is on. */
        JSONObject settings = new JSONObject();
        final List<Long> tagIds = new ArrayList<>();
        final Set<Long> followees = new LinkedHashSet<>(), blocked = new HashSet<>(), skipped = new HashSet<>(),
                hiddenMsgs = new HashSet<>(), hiddenConvs = new HashSet<>(), skippedConvs = new HashSet<>(), contacts = new LinkedHashSet<>(), updateRequests = new HashSet<>();
        void touch() { uts = uts(); }
    }

    class Conv {
        long id = newId(), creator, ts = now(), pts = ts, lastMsgId, hostLive, hostLiveExpiry, secretWith;
        double uts = uts();
        String title = "", visibility = PUBLIC, status = "active", kind = "default", image = "", coverId = "", description = "", permalink = "", placeId = "";
        int broadcast, lastPos, views, coHostsCanAdd = 1, coHostReqAllowed = 1, amaAllowed, autoApprove;
        final Set<Long> cohosts = new LinkedHashSet<>(), members = new LinkedHashSet<>(), invited = new LinkedHashSet<>(),
                cohostInvited = new LinkedHashSet<>(), blocked = new HashSet<>(), faves = new LinkedHashSet<>();
        final Map<Long, Long> coHostReqs = new LinkedHashMap<>(), partReqs = new LinkedHashMap<>();
        final List<Long> tagIds = new ArrayList<>(), msgIds = new ArrayList<>();
        final Map<Long, JSONObject> reads = new HashMap<>(), spotlightReads = new HashMap<>();
        boolean host(long u) { return creator == u || cohosts.contains(u); }
        boolean member(long u) { return members.contains(u); }
        boolean pub() { return visibility.equals(PUBLIC); }
        boolean active() { return status.equals("active"); }
        boolean canRead(long u) { return !blocked.contains(u) && !status.equals("deleted") && (pub() || member(u)); }
        boolean canSee(long u) { return !blocked.contains(u) && !status.equals("deleted") && (!visibility.equals(SECRET) || member(u) || invited.contains(u) || cohostInvited.contains(u)); }
        boolean canPost(long u) { return active() && canRead(u) && (host(u) || broadcast == 0); }
        void touch() { uts = uts(); }
    }

    class Msg {
        long id = newId(), conv, user, parent, ts = now();
        int position, views, lastReplyPos;
        double uts = uts();
        String kind = "content", subKind = "post", status = "active", deviceId = "", primaryEntity = "";
        JSONObject content = new JSONObject();
        final List<Long> replies = new ArrayList<>(), tagIds = new ArrayList<>();
        final Set<Long> viewers = new LinkedHashSet<>(); // the users whose view of it is counted
        final Map<String, LinkedHashSet<Long>> reactions = new LinkedHashMap<>();
        boolean active() { return status.equals("active"); }
        int totalReactions() { return reactions.values().stream().mapToInt(Set::size).sum(); }
        String text() { return content.optString("text"); }
        void touch() { uts = uts(); }
    }

    class Ama { long id = newId(), conv, user, acceptedMessageId, ts = now(); String status = "pending"; JSONObject content = new JSONObject(); double uts = uts(); }

    class Notif {
        long id = newId(), user, conv, msg, reply, ts = now(); boolean read, seen; String kind, text; double uts = uts();
        final List<Long> actors = new ArrayList<>();
    }

    static class Upload { String name, type; byte[] bytes; }

    /** An engagement card on the first page of every user's feed until that user removes it; row: its engagement_cards fields (payload{heading, sub_heading}, go_to); image: its background's entity id. */
    class Card { long id = newId(); double uts = uts(); String image = ""; JSONObject row = new JSONObject(); final Set<Long> removedBy = new HashSet<>(); }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Set<String> softLoggedOut = new HashSet<>();
    final Map<String, String> otps = new LinkedHashMap<>(), emailTokens = new HashMap<>();
    final Map<Long, Conv> convs = new LinkedHashMap<>();
    final Map<Long, Msg> msgs = new LinkedHashMap<>();
    final Map<Long, Ama> amas = new LinkedHashMap<>();
    final Map<Long, Notif> notifs = new LinkedHashMap<>();
    final Map<Long, Card> cards = new LinkedHashMap<>(); // none unless a test adds one (PepoServer.addEngagementCard)
    final Map<Long, String> tags = new LinkedHashMap<>();
    final Map<String, JSONObject> entities = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final List<JSONObject> reports = new ArrayList<>(), launches = new ArrayList<>();

    synchronized long newId() { return nextId++; }
    synchronized double uts() { lastUts = Math.max(System.currentTimeMillis() / 1000.0, lastUts + 0.001); return lastUts; }
    static long now() { return System.currentTimeMillis() / 1000; }
    String token() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }

    // ---- lookups ----
    User userBySession(String token) {
        Long id = token == null ? null : sessions.get(token);
        User u = id == null ? null : users.get(id);
        return u != null && u.active ? u : null;
    }
    User user(long id) { User u = users.get(id); if (u == null || !u.active) throw ApiError.notFound("user"); return u; }
    Conv conv(long id) { Conv c = convs.get(id); if (c == null || c.status.equals("deleted")) throw ApiError.notFound("conversation"); return c; }
    Msg msg(long id) { Msg m = msgs.get(id); if (m == null) throw ApiError.notFound("message"); return m; }
    User userByFbToken(String t) { return users.values().stream().filter(u -> u.active && !t.isEmpty() && t.equals(u.fbToken)).findFirst().orElse(null); }
    User userByPhone(String key) { return users.values().stream().filter(u -> u.active && key.equals(u.dialing + u.phone)).findFirst().orElse(null); }
    Set<Long> followers(long uid) { return users.values().stream().filter(u -> u.active && u.followees.contains(uid)).map(u -> u.id).collect(Collectors.toCollection(LinkedHashSet::new)); }
    Set<Long> friends(long uid) { Set<Long> f = followers(uid); f.retainAll(users.get(uid).followees); return f; }
    boolean blockedEither(long a, long b) { return users.get(a).blocked.contains(b) || users.get(b).blocked.contains(a); }

    String otpFor(String phone) {
        String digits = phone.replaceAll("\\D", "");
        String code = null;
        for (Map.Entry<String, String> e : otps.entrySet()) if (e.getKey().replaceAll("\\D", "").endsWith(digits)) code = e.getValue();
        return code;
    }

    void verifyEmail(String token) {
        String[] v = Optional.ofNullable(emailTokens.remove(token)).map(s -> s.split(" ", 2)).orElse(null);
        if (v == null) return;
        User u = users.get(Long.parseLong(v[0]));
        if (u != null && v[1].equals(u.pendingEmail)) { u.email = u.pendingEmail; u.pendingEmail = ""; u.emailVerified = true; u.touch(); }
    }

    List<Long> tagIdsFor(JSONArray names) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            String n = names.optString(i).trim().replaceFirst("^#", "");
            if (n.isEmpty()) continue;
            Long id = tags.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(n)).map(Map.Entry::getKey).findFirst().orElse(null);
            if (id == null) { id = newId(); tags.put(id, n); }
            if (!ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    /** Stores an app-sent included entity under a new server id; returns the id. */
    String entity(JSONObject e) {
        String id = String.valueOf(newId());
        JSONObject o = new JSONObject(e.toString()).put("id", id).put("uts", uts());
        if (!o.has("player_type") && !"place".equals(o.optString("content_type"))) o.put("player_type", "native");
        entities.put(id, o);
        return id;
    }

    JSONObject config() {
        return new JSONObject().put("message_list_page_size", PAGE).put("ama_posts", new JSONObject().put("ama_post_min_char", 5))
                .put("conversation_selection_signup_flow", new JSONObject().put("min_number_to_select", 0).put("max_number_to_select", 10))
                .put("tag_selection_signup_flow", new JSONObject().put("min_number_to_select", 1).put("max_number_to_select", 6)) // the app's own (AppGlobals.minTagsToSelect, maxTags)
                .put("url_templates", new JSONObject().put("google_map_with_place_id", base + "api/v1/search/google-places-details?place_id={{google_place_id}}"));
    }

    // ---- notifications and socket pushes ----
    void notify(long to, String kind, long actor, Conv c, Msg m, Msg reply, String text) {
        if (to == actor || !users.containsKey(to) || blockedEither(to, actor)) return;
        Notif n = null;
        if (kind.equals("reactions") && m != null)
            n = notifs.values().stream().filter(x -> x.user == to && !x.read && x.kind.equals(kind) && x.msg == m.id).findFirst().orElse(null);
        if (n == null) { n = new Notif(); n.user = to; n.kind = kind; notifs.put(n.id, n); }
        else { notifs.remove(n.id); notifs.put(n.id, n); n.ts = now(); n.uts = uts(); }
        n.seen = false; n.conv = c == null ? 0 : c.id; n.msg = m == null ? 0 : m.id; n.reply = reply == null ? 0 : reply.id; n.text = text;
        n.actors.remove(actor); n.actors.add(0, actor);
        push(to, "userQueue", new JSONObject().put("result_type", "notification_counts")
                .put("notification_counts", new JSONArray().put(new JSONObject().put("id", n.id).put("notification_unread_delta", 1))));
    }

    /** The badge count: unread notifications not yet seen in the notification feed (its first page clears it, as the app does). */
    int unread(long uid) { return (int) notifs.values().stream().filter(n -> n.user == uid && !n.read && !n.seen).count(); }

    void push(long uid, String event, JSONObject payload) { if (hub != null) hub.toUser(uid, event, payload); }

    /** Sends a payload to the members and the socket subscribers of a conversation. */
    void pushConv(Conv c, java.util.function.Function<User, JSONObject> payload) {
        if (hub == null) return;
        Set<Long> to = new LinkedHashSet<>(c.members);
        to.addAll(hub.subscribers(c.id));
        for (long uid : to) if (users.containsKey(uid) && c.canRead(uid)) hub.toUser(uid, "chatQueue", payload.apply(users.get(uid)));
    }

    // ---- entity tables ----
    static JSONObject table(JSONObject data, String table) {
        if (!(data.opt(table) instanceof JSONObject)) data.put(table, new JSONObject());
        return data.getJSONObject(table);
    }
    JSONObject put(JSONObject data, String table, Object id, JSONObject o) {
        table(data, table).put(String.valueOf(id), o.put("id", id).put("uts", o.has("uts") ? o.get("uts") : uts()));
        return o;
    }

    JSONObject userJson(User u) {
        return new JSONObject().put("id", u.id).put("uts", u.uts).put("full_name", u.name).put("badge", u.badge)
                // a user who set up a profile without a photo gets a default one (the app keeps a current user only with one)
                .put("profile_img", !u.img.isEmpty() || u.name.isEmpty() ? u.img : base + "files/" + PepoServer.AVATAR);
    }

    /** The users table only (list items). */
    JSONObject addUser(JSONObject data, long uid) {
        User u = users.get(uid);
        if (u != null) put(data, "users", u.id, userJson(u));
        return new JSONObject().put("id", uid);
    }

    JSONObject addUserFull(JSONObject data, User u, User viewer) {
        addUser(data, u.id);
        put(data, "user_profiles", u.id, new JSONObject().put("bio", u.bio).put("current_city_display_text", u.cityText).put("current_city_id", u.cityId)
                .put("external_links", links(u)).put("fb_profile_visibility", u.fbVisibility).put("tag_ids", new JSONArray(u.tagIds)).put("cover_pic_url", u.cover));
        long activity = msgs.values().stream().filter(m -> m.user == u.id && m.active()).count();
        put(data, "user_statistics", u.id, new JSONObject().put("total_followers", followers(u.id).size()).put("total_followees", u.followees.size()).put("recent_activity_count", activity));
        if (viewer != null) {
            put(data, "user_relations", u.id, new JSONObject().put("is_follower", u.followees.contains(viewer.id) ? 1 : 0).put("is_followee", viewer.followees.contains(u.id) ? 1 : 0)
                    .put("is_blocked", viewer.blocked.contains(u.id) ? 1 : 0));
            Set<Long> common = friends(u.id);
            common.retainAll(friends(viewer.id));
            put(data, "user_common_friends", u.id, new JSONObject().put("total_friends", common.size()).put("user_ids", new JSONArray(common)));
            common.forEach(f -> addUser(data, f));
            put(data, "user_permissions", u.id, new JSONObject().put("is_sm_allowed", u.id != viewer.id && !blockedEither(u.id, viewer.id) ? 1 : 0));
        }
        addTags(data, u.tagIds);
        return new JSONObject().put("id", u.id);
    }

    JSONObject links(User u) {
        JSONObject o = new JSONObject();
        for (String k : LINK_KEYS) o.put(k, u.links.optString(k));
        return o;
    }

    /** Counts the app reads from any answer's data (NotificationCountHolder, SecretChannelsCountHolder). */
    void counts(JSONObject d, User u) {
        if (!d.has("notification_unread")) d.put("notification_unread", unread(u.id));
        if (!d.has("secret_channels_unread")) d.put("secret_channels_unread", convs.values().stream().filter(c -> c.kind.equals("secret_messaging") && c.member(u.id)
                && !c.status.equals("deleted") && activeMessages(c).stream().anyMatch(m -> m.user != u.id && m.position > c.reads.getOrDefault(u.id, new JSONObject()).optInt("position"))).count());
    }

    JSONObject extendedDetails(User u) {
        // phone_no with the dialing code in front: the app cuts the code off it (UserSettingFragment, EditPhoneNumberFragment)
        return new JSONObject().put("id", u.id).put("uts", u.uts).put("phone_no", u.dialing + u.phone).put("dialing_code", u.dialing).put("email", u.email).put("fb_user_id", u.fbId);
    }

    void addTags(JSONObject data, Collection<Long> ids) {
        for (long t : ids) if (tags.containsKey(t)) put(data, "tags", t, new JSONObject().put("name", tags.get(t))
                .put("total_users", users.values().stream().filter(u -> u.tagIds.contains(t)).count())
                .put("total_conversations", convs.values().stream().filter(c -> c.tagIds.contains(t)).count()));
    }

    JSONObject convJson(Conv c) {
        JSONObject o = new JSONObject().put("id", c.id).put("uts", c.uts).put("status", c.status).put("started_by", c.creator).put("timestamp", c.ts)
                .put("pagination_timestamp", c.pts).put("total_messages", activeMessages(c).size()).put("last_message_id", c.lastMsgId).put("title", c.title)
                .put("visibility", c.visibility).put("last_message_position", c.lastPos).put("broadcast", c.broadcast).put("image_url", c.image)
                .put("pepo_cover_id", c.coverId).put("description", c.description).put("kind", c.kind).put("co_hosts_can_add_other_co_hosts", c.coHostsCanAdd)
                .put("request_co_host_allowed", c.coHostReqAllowed).put("hosts_accepting_ama_post", c.amaAllowed).put("auto_approve_participants", c.autoApprove);
        List<Msg> live = activeMessages(c).stream().filter(m -> spotlightExpiry(m) > now()).toList();
        o.put("live_spotlight_count", live.size());
        live.stream().min(Comparator.comparingLong(Store::spotlightExpiry)).ifPresent(m -> o.put("earliest_expiring_spotlight", new JSONObject().put("message_id", m.id).put("expiry_timestamp", spotlightExpiry(m))));
        live.stream().max(Comparator.comparingLong(m -> m.ts)).ifPresent(m -> o.put("last_created_spotlight", new JSONObject().put("message_id", m.id).put("expiry_timestamp", spotlightExpiry(m))));
        return o;
    }

    static long spotlightExpiry(Msg m) { JSONObject s = m.content.optJSONObject("spotlight"); return s == null ? 0 : s.optLong("expiry_timestamp"); }

    List<Msg> activeMessages(Conv c) { return c.msgIds.stream().map(msgs::get).filter(Msg::active).toList(); }

    JSONObject permissions(Conv c, long u) {
        boolean host = c.host(u), creator = c.creator == u, member = c.member(u), read = c.canRead(u), active = c.active(), see = c.canSee(u);
        JSONObject p = new JSONObject();
        Object[] flags = {"view_conversation_details", see, "view_conversation_messages", read, "view_message_details", read,
                "post_message", c.canPost(u), "post_reply", active && read, "post_reaction", active && read, "join_required", active && c.pub() && !member,
                "leave_conversation", member && !creator, "fave_conversation", read, "share_message", read, "report_abuse", !creator,
                "archive_conversation", creator && active, "reopen_conversation", creator && c.status.equals("archived"), "delete_conversation", creator,
                "access_inbox", host, "allowed_to_post_ama", active && read && !host && c.amaAllowed == 1, "request_co_host_allowed", member && !host && c.coHostReqAllowed == 1,
                "request_invitee", !member && !c.pub() && see, "add_co_host_to_conversation", creator || (host && c.coHostsCanAdd == 1),
                "add_invitee_to_conversation", host || (member && c.pub()), "approve_co_host_request", creator, "approve_invitee_request", host,
                "edit_conversation_title", host, "edit_conversation_description", host, "edit_conversation_bg_image", host, "edit_conversation_broadcast_mode", creator,
                "edit_conversation_location", host, "edit_conversation_permalink", creator, "edit_conversation_tags", host, "edit_conversation_visibility", creator,
                "edit_host_live", host, "edit_is_featured", host, "edit_notification_setting", member, "view_conversation_permalink", read};
        for (int i = 0; i < flags.length; i += 2) p.put((String) flags[i], (Boolean) flags[i + 1] ? 1 : 0);
        return p;
    }

    JSONObject shareInfo(String url, String heading, String text) {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"default", "share_tray", "facebook", "fb_messenger", "sms", "twitter", "whatsapp", "email"})
            o.put(k, new JSONObject().put("share_heading", heading).put("share_text", text + " " + url).put("share_url", url));
        return o;
    }

    String convUrl(Conv c) { return base + "c/" + c.permalink; }

    /** A channel's share info: its share_tray text without the link, which the app appends (CommonUtils.buildShareData). */
    JSONObject convShare(Conv c) {
        JSONObject o = shareInfo(convUrl(c), c.title, "Join " + c.title + " on Pepo");
        o.getJSONObject("share_tray").put("share_text", "Join " + c.title + " on Pepo");
        return o;
    }

    /** Every table about a conversation, as the viewer sees it. */
    JSONObject addConv(JSONObject data, Conv c, User viewer) { return addConv(data, c, viewer, true); }

    /** spotlightRead false: without the viewer's spotlight_read_counts row, for what the spotlight viewer loads while the
     *  app holds its own read position until it sends markSpotlightRead on leaving (a row sent meanwhile would reset it). */
    JSONObject addConv(JSONObject data, Conv c, User viewer, boolean spotlightRead) {
        put(data, "conversations", c.id, convJson(c));
        long v = viewer == null ? 0 : viewer.id;
        put(data, "conversation_extended_details", c.id, new JSONObject().put("description", c.description).put("permalink", c.permalink).put("url_prefix", base + "c/")
                .put("tag_ids", new JSONArray(c.tagIds)).put("included_place_entity_id", c.placeId).put("host_id_going_live", c.hostLiveExpiry > now() ? c.hostLive : 0)
                .put("host_live_expiry", c.hostLiveExpiry > now() ? c.hostLiveExpiry : 0));
        put(data, "conversation_permissions", c.id, permissions(c, v));
        put(data, "conversation_associations", c.id, new JSONObject().put("is_creator", c.creator == v ? 1 : 0).put("is_co_host", c.cohosts.contains(v) ? 1 : 0)
                .put("is_participant", c.member(v) ? 1 : 0).put("is_faved", c.faves.contains(v) ? 1 : 0));
        List<Msg> act = activeMessages(c);
        put(data, "conversation_stats", c.id, new JSONObject().put("total_faves", c.faves.size()).put("total_participants", c.members.size()).put("total_views", c.views)
                .put("total_messages", act.size()).put("total_reactions", act.stream().mapToInt(Msg::totalReactions).sum())
                .put("total_images", countType(act, "image")).put("total_videos", countType(act, "video")).put("total_webpages", countType(act, "link"))
                .put("total_media", countType(act, "image") + countType(act, "video")));
        if (viewer != null) {
            Set<Long> fr = friends(v);
            put(data, "conversation_relations", c.id, new JSONObject().put("friend_participant_count", c.members.stream().filter(fr::contains).count()).put("is_creator_friend", fr.contains(c.creator) ? 1 : 0));
            JSONObject rc = c.reads.getOrDefault(v, new JSONObject().put("message_id", 0).put("position", 0).put("count", 0));
            put(data, "conversation_read_counts", c.id, new JSONObject(rc.toString()));
            JSONObject sr = c.spotlightReads.getOrDefault(v, new JSONObject().put("message_id", 0).put("position", 0));
            if (spotlightRead) put(data, "spotlight_read_counts", c.id, new JSONObject(sr.toString()));
        }
        List<Long> hosts = new ArrayList<>(List.of(c.creator));
        hosts.addAll(c.cohosts);
        put(data, "conversation_hosts_info", c.id, new JSONObject().put("host_ids", new JSONArray(hosts)));
        hosts.forEach(h -> addUser(data, h));
        if (c.host(v)) put(data, "inbox_stats", c.id, inboxStats(c));
        put(data, "conversation_share_info", c.id, convShare(c));
        addTags(data, c.tagIds);
        if (!c.placeId.isEmpty() && entities.containsKey(c.placeId)) table(data, "included_entities").put(c.placeId, entities.get(c.placeId));
        return new JSONObject().put("id", c.id);
    }

    JSONObject inboxStats(Conv c) {
        return new JSONObject().put("id", c.id).put("uts", uts()).put("pending_ama_posts", amas.values().stream().filter(a -> a.conv == c.id && a.status.equals("pending")).count())
                .put("pending_co_host_requests", c.coHostReqs.size()).put("pending_participation_requests", c.partReqs.size());
    }

    private long countType(List<Msg> ms, String type) {
        return ms.stream().filter(m -> { JSONObject e = entities.get(m.primaryEntity); return e != null && type.equals(e.optString("content_type")); }).count();
    }

    JSONObject msgJson(Msg m) {
        JSONObject o = new JSONObject().put("id", m.id).put("message_id", m.id).put("conversation_id", m.conv).put("user_id", m.user).put("device_message_id", m.deviceId)
                .put("position", m.position).put("timestamp", m.ts).put("kind", m.kind).put("sub_kind", m.subKind).put("status", m.status)
                .put("primary_entity_id", m.primaryEntity).put("uts", m.uts).put("content", m.content)
                .put("recent_reply_ids", new JSONArray(m.replies.subList(Math.max(0, m.replies.size() - 3), m.replies.size())))
                .put("primary_reply_id", m.replies.isEmpty() ? 0 : m.replies.get(0)).put("last_reply_position", m.lastReplyPos);
        if (m.parent > 0) o.put("parent_message_id", m.parent);
        return o;
    }

    JSONObject reactionsJson(Msg m, long viewer) {
        JSONArray a = new JSONArray();
        m.reactions.forEach((k, v) -> { if (!v.isEmpty()) a.put(new JSONObject().put("display_text", k).put("count", v.size()).put("user_reacted", v.contains(viewer) ? 1 : 0)); });
        return new JSONObject().put("id", m.id).put("uts", uts()).put("data", a);
    }

    /** A message or reply with its stats, reactions, entities, author and recent replies. */
    JSONObject addMsg(JSONObject data, Msg m, User viewer) {
        JSONObject o = msgJson(m);
        table(data, m.parent > 0 ? "replies" : "messages").put(String.valueOf(m.id), o);
        put(data, "message_stats", m.id, new JSONObject().put("total_replies", m.replies.stream().filter(r -> msgs.get(r).active()).count())
                .put("total_reactions", m.totalReactions()).put("total_views", m.views));
        table(data, "message_reactions").put(String.valueOf(m.id), reactionsJson(m, viewer == null ? 0 : viewer.id));
        put(data, "message_extended_details", m.id, new JSONObject().put("tag_ids", new JSONArray(m.tagIds)));
        addTags(data, m.tagIds);
        List<String> ids = new ArrayList<>();
        JSONArray inc = m.content.optJSONArray("includes"), att = m.content.optJSONArray("attachments");
        for (JSONArray a : new JSONArray[]{inc, att}) if (a != null) for (int i = 0; i < a.length(); i++) ids.add(a.optString(i));
        ids.add(m.content.optString("tagged_place"));
        ids.add(m.primaryEntity);
        for (String id : ids) if (entities.containsKey(id)) table(data, "included_entities").put(id, entities.get(id));
        addUser(data, m.user);
        put(data, "message_share_info", m.id, messageShare(m));
        if (m.parent == 0) for (long r : m.replies.subList(Math.max(0, m.replies.size() - 3), m.replies.size())) {
            Msg rm = msgs.get(r);
            table(data, "replies").put(String.valueOf(r), msgJson(rm));
            addUser(data, rm.user);
        }
        return o;
    }

    JSONObject messageShare(Msg m) {
        Conv c = convs.get(m.conv);
        JSONObject o = shareInfo(convUrl(c) + "/m/" + m.id, c.title, m.text());
        JSONArray images = new JSONArray(), videos = new JSONArray(), att = m.content.optJSONArray("attachments");
        for (int i = 0; att != null && i < att.length(); i++) {
            JSONObject p = entities.getOrDefault(att.optString(i), new JSONObject()).optJSONObject("payload");
            if (p != null && !p.optString("video_url").isEmpty()) videos.put(p.getString("video_url"));
            else if (p != null && !p.optString("image_url").isEmpty()) images.put(p.getString("image_url"));
        }
        return o.put("can_share", c.pub() ? 1 : 0).put("share_url", convUrl(c) + "/m/" + m.id).put("share_heading", c.title).put("share_text", m.text())
                .put("images", images).put("videos", videos).put("attachment_urls", new JSONObject().put("images", images).put("videos", videos));
    }

    JSONObject notifJson(Notif n, JSONObject data) {
        JSONObject ents = new JSONObject();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(2, n.actors.size()); i++) {
            User a = users.get(n.actors.get(i));
            String key = "u" + a.id;
            text.append(i > 0 ? " and " : "").append("{{").append(key).append("}}");
            ents.put(key, new JSONObject().put("e_type", "user").put("e_id", a.id).put("display_text", a.name).put("style", new JSONObject().put("is_bold", 1).put("is_italic", 0)));
        }
        if (n.actors.size() > 2) text.append(" and ").append(n.actors.size() - 2).append(" others");
        text.append(" ").append(n.text);
        n.actors.forEach(a -> addUser(data, a));
        JSONObject o = new JSONObject().put("id", String.valueOf(n.id)).put("kind", n.kind).put("timestamp", n.ts).put("pagination_timestamp", n.uts).put("uts", n.uts)
                .put("read", n.read ? 1 : 0).put("deleted", 0).put("icon", "").put("conversation_id", n.conv).put("user_ids", new JSONArray(n.actors))
                .put("heading", new JSONObject().put("text", text.toString()).put("formatted_entities", ents))
                .put("go_to", n.msg > 0 ? new JSONObject().put("g", "m_fs").put("c", n.conv).put("m", n.msg).put("p", msgs.get(n.msg).position)
                        : n.conv > 0 ? new JSONObject().put("g", "c").put("c", n.conv) : new JSONObject().put("g", "p").put("u", n.actors.get(0)))
                .put("payload", new JSONObject().put("notification_id", String.valueOf(n.id)));
        if (n.msg > 0) { o.put("message_id", n.msg); addMsg(data, msgs.get(n.msg), users.get(n.user)); }
        if (n.reply > 0) { o.put("reply_id", n.reply).put("parent_message_id", n.msg); addMsg(data, msgs.get(n.reply), users.get(n.user)); }
        if (n.kind.equals("reactions") && n.msg > 0) o.put("reactions", reactionsJson(msgs.get(n.msg), n.user).getJSONArray("data"));
        return o;
    }

    /** Pages a list: data.meta{list_id,page,has_more} and data[key] = items of that page. */
    static <T> List<T> page(JSONObject data, String key, List<T> all, int page, String listId) {
        int from = Math.min(all.size(), (page - 1) * PAGE), to = Math.min(all.size(), from + PAGE);
        JSONObject meta = data.optJSONObject("meta") == null ? new JSONObject() : data.getJSONObject("meta");
        data.put("meta", meta.put("page", page).put("has_more", to < all.size() ? 1 : 0).put("list_id", listId.isEmpty() ? key : listId));
        data.put("result_type", key).put(key, new JSONArray());
        return all.subList(from, to);
    }
}
