// Part of the replacement backend server (stand-in for the app's API): the home feed (built from the posts in
// the user's channels and by the people they follow), my activity, a user's activity, notifications.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;
import java.util.function.Predicate;

class FeedApi {
    static void register(PepoServer s) {
        Store st = s.store;
        s.get("feed", r -> {
            Store.User me = r.me();
            JSONObject d = feed(st, r, me, "feed_activity", "feed_activities", feedKeep(st, me));
            if (!r.has("before_id")) {
                JSONArray items = d.getJSONArray("feed_contents");
                if (items.isEmpty()) suggestionWidget(st, d, me);
                else me.feedSeen = Math.max(me.feedSeen, Req.num(items.getJSONObject(0).getString("e_id").substring(3)));
                d.put("feed_unread_delta", 0);
                for (Store.Card c : st.cards.values()) if (!c.removedBy.contains(me.id)) card(st, d, c);
            }
            return d;
        });
        s.get("feed/my-activity", r -> { Store.User me = r.me(); return feed(st, r, me, "my_feed_activity", "my_feed_activities", m -> m.user == me.id); });
        s.get("feed/user-profile-activity", r -> {
            Store.User me = r.me(), u = st.user(r.l("profile_user_id"));
            return feed(st, r, me, "user_feed_activity", "user_feed_activities", m -> m.user == u.id);
        });
        s.get("feed/unread-delta", r -> {
            Store.User me = r.me();
            long fresh = st.msgs.values().stream().filter(m -> m.id > me.feedSeen && m.parent == 0 && m.active() && feedKeep(st, me).test(m)
                    && st.convs.get(m.conv).canRead(me.id) && !st.blockedEither(me.id, m.user)).count();
            return new JSONObject().put("feed_unread_delta", fresh);
        });
        s.get("notification/feed", r -> {
            Store.User me = r.me();
            double before = r.d("pagination_timestamp") > 0 ? r.d("pagination_timestamp") : Double.MAX_VALUE;
            Set<String> kinds = new HashSet<>();
            for (Object k : r.a("filters")) if (!"all".equals(k)) kinds.add(String.valueOf(k));
            List<Store.Notif> all = new ArrayList<>(st.notifs.values().stream().filter(n -> n.user == me.id && n.uts < before && (kinds.isEmpty() || kinds.contains(n.kind))).toList());
            Collections.reverse(all);
            if (r.d("pagination_timestamp") <= 0) st.notifs.values().stream().filter(n -> n.user == me.id).forEach(n -> n.seen = true);
            JSONObject d = new JSONObject().put("result_type", "notifications").put("users", new JSONObject()).put("messages", new JSONObject()).put("replies", new JSONObject());
            JSONArray arr = new JSONArray();
            for (Store.Notif n : all.subList(0, Math.min(Store.PAGE, all.size()))) arr.put(st.notifJson(n, d));
            return d.put("notifications", arr).put("meta", new JSONObject().put("has_more", all.size() > Store.PAGE ? 1 : 0)).put("unread_count", st.unread(me.id));
        });
        // Widget data source and removal (URLs handed out in the feed's conversations_widget).
        s.get("feed/widget/suggested-conversations", r -> {
            Store.User me = r.me();
            return ConversationApi.convList(st, r, me, suggested(st, me));
        });
        // A widget row the user removed (body: the row {e_type, e_id}); a removed channel is suggested no more.
        // An engagement card the user removed (body: its engagement_cards row).
        s.post("feed/engagement-card/remove", r -> { Store.Card c = st.cards.get(Req.num(r.s("id").substring(3))); if (c != null) c.removedBy.add(r.me().id); return new JSONObject(); });
        s.post("feed/widget/remove", r -> { Store.User me = r.me(); if (r.s("e_type").equals("conversation")) me.skippedConvs.add(r.l("e_id")); return new JSONObject(); });
    }

    static Predicate<Store.Msg> feedKeep(Store st, Store.User me) {
        return m -> m.user != me.id && !me.hiddenMsgs.contains(m.id) && !me.hiddenConvs.contains(m.conv)
                && (st.convs.get(m.conv).member(me.id) || (me.followees.contains(m.user) && st.convs.get(m.conv).pub()));
    }

    static List<Store.Conv> suggested(Store st, Store.User me) {
        return st.convs.values().stream().filter(c -> c.pub() && c.active() && !c.member(me.id) && c.canSee(me.id) && !me.hiddenConvs.contains(c.id) && !me.skippedConvs.contains(c.id))
                .sorted(Comparator.comparingInt(c -> -c.members.size())).toList();
    }

    /** Message activities, newest first; previous_page_payload {before_id} pages to older ones. */
    static JSONObject feed(Store st, Req r, Store.User me, String eType, String table, Predicate<Store.Msg> keep) {
        long before = r.l("before_id") > 0 ? r.l("before_id") : Long.MAX_VALUE;
        List<Store.Msg> all = st.msgs.values().stream().filter(m -> m.parent == 0 && m.active() && m.id < before && st.convs.get(m.conv).canRead(me.id)
                && !st.blockedEither(me.id, m.user) && keep.test(m)).sorted(Comparator.comparingLong((Store.Msg m) -> -m.id)).toList();
        JSONObject d = new JSONObject();
        JSONArray items = new JSONArray();
        for (Store.Msg m : all.subList(0, Math.min(Store.PAGE, all.size()))) {
            String id = "fa_" + m.id, sub = m.content.has("spotlight") ? "spotlight_message_activity" : m.subKind.equals("question") ? "qna_message_activity" : "message_activity";
            items.put(new JSONObject().put("id", id).put("kind", "message_activity").put("sub_kind", sub).put("e_type", eType).put("e_id", id).put("status", "active").put("uts", m.uts));
            st.put(d, table, id, new JSONObject().put("message_id", m.id).put("conversation_id", m.conv).put("kind", "message_activity").put("sub_kind", sub).put("uts", m.uts));
            st.addMsg(d, m, me);
            st.addConv(d, st.convs.get(m.conv), me);
        }
        d.put("result_type", "feed_contents").put("feed_contents", items);
        if (all.size() > Store.PAGE) d.put("previous_page_payload", new JSONObject().put("before_id", all.get(Store.PAGE - 1).id));
        return d;
    }

    /** The card as feed content with its engagement_cards row and its background's included entity. */
    static void card(Store st, JSONObject d, Store.Card c) {
        String id = "ec_" + c.id;
        st.put(d, "engagement_cards", id, new JSONObject(c.row.toString()).put("bg_image_included_entity_id", Req.num(c.image))
                .put("is_removable", true).put("remove_url", "api/v1/feed/engagement-card/remove")); // a path: the app puts its API base before it
        if (st.entities.containsKey(c.image)) Store.table(d, "included_entities").put(c.image, st.entities.get(c.image));
        d.getJSONArray("feed_contents").put(new JSONObject().put("id", id).put("kind", "engagement_card").put("e_type", "engagement_card")
                .put("e_id", id).put("status", "active").put("uts", c.uts));
    }

    static void suggestionWidget(Store st, JSONObject d, Store.User me) {
        List<Store.Conv> convs = suggested(st, me);
        if (convs.isEmpty()) return;
        String id = "w_suggested_" + me.id;
        JSONArray list = new JSONArray();
        convs.stream().limit(Store.PAGE).forEach(c -> { list.put(new JSONObject().put("e_id", c.id).put("e_type", "conversation")); st.addConv(d, c, me); });
        st.put(d, "conversations_widgets", id, new JSONObject().put("result_type", "conversation_list").put("conversation_list", list)
                .put("data_source_url", "api/v1/feed/widget/suggested-conversations").put("next_page_payload", new JSONObject().put("page", 2))
                .put("is_removable", 1).put("remove_url", "api/v1/feed/widget/remove")); // paths: the app puts its API base before them
        d.getJSONArray("feed_contents").put(new JSONObject().put("id", id).put("kind", "conversations_widget").put("sub_kind", "suggested_conversations_widget")
                .put("e_type", "conversations_widget").put("e_id", id).put("status", "active").put("uts", st.uts()));
    }
}
