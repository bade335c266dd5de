// Part of the replacement backend server (stand-in for the app's API): messages with positions, replies, edits,
// reactions, Q&A (AMA) posts, spotlights, views, features, message notify, share info, tag and link helpers.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MessageApi {
    static final Set<String> STOP_WORDS = Set.of("spam", "scam", "idiot", "stupid", "hate");
    static final Pattern VIDEO_FILE = Pattern.compile("\\.(mp4|webm|3gp|mkv|mov)$", Pattern.CASE_INSENSITIVE);
    static final Pattern YOUTUBE = Pattern.compile("^https?://(?:www\\.|m\\.)?(?:youtube\\.com/watch\\?(?:[^#]*&)?v=|youtu\\.be/)([\\w-]{11})");

    static void register(PepoServer s) {
        Store st = s.store;
        for (String path : new String[]{"get-messages", "poll-messages"}) s.get("conversation/{id}/" + path, r -> {
            Store.User me = r.me();
            Store.Conv c = readable(st, r.id(), me);
            if (r.has("message_read_data")) {
                JSONObject rd = new JSONObject(r.s("message_read_data"));
                c.reads.put(me.id, new JSONObject().put("message_id", rd.optLong("message_id")).put("position", rd.optInt("position")).put("count", rd.optInt("count")));
            }
            String filter = r.has("filter") ? r.s("filter") : "";
            List<Store.Msg> all = c.msgIds.stream().map(st.msgs::get).filter(m -> inFilter(filter, m, me)).toList(), page;
            int n = all.size(), from, to;
            if (path.startsWith("poll") || r.has("after_position")) {
                int after = r.has("after_position") ? r.i("after_position") : r.i("position");
                from = (int) all.stream().filter(m -> m.position <= after).count(); to = Math.min(n, from + Store.PAGE);
            } else if (r.has("before_position")) {
                to = (int) all.stream().filter(m -> m.position < r.i("before_position")).count(); from = Math.max(0, to - Store.PAGE);
            } else if (r.l("anchoring_message_id") > 0 && all.stream().anyMatch(m -> m.id == r.l("anchoring_message_id"))) {
                int at = all.indexOf(st.msgs.get(r.l("anchoring_message_id")));
                from = Math.max(0, at - Store.PAGE / 2); to = Math.min(n, from + Store.PAGE);
            } else if (r.i("page") > 0 && r.has("page")) {
                from = Math.min(n, (r.i("page") - 1) * Store.PAGE); to = Math.min(n, from + Store.PAGE);
            } else { to = n; from = Math.max(0, n - Store.PAGE); }
            page = all.subList(from, to);
            JSONObject d = new JSONObject();
            st.addConv(d, c, me);
            JSONArray arr = new JSONArray();
            for (Store.Msg m : page) arr.put(st.addMsg(d, m, me));
            d.put("messages", arr).put("meta", new JSONObject().put("is_first_page", from == 0 ? 1 : 0))
                    .put("channel_details", new JSONObject().put("conversation_id", c.id).put("id", c.id))
                    .put("allowed_filters", new JSONArray(List.of("featured", "trending", "spotlights", "by_guest_user", "my_posts")))
                    .put("live_spotlight_display_meta", new JSONObject().put("live_spotlight_count", st.convJson(c).getInt("live_spotlight_count")));
            if (from > 0 && from < n) d.put("previous_page_payload", new JSONObject().put("before_position", all.get(from).position));
            d.put("next_page_payload", new JSONObject().put("after_position", page.isEmpty() ? (n == 0 ? 0 : all.get(n - 1).position) : page.get(page.size() - 1).position));
            return d;
        });
        s.post("conversation/{id}/post-message", r -> {
            Store.User me = r.me();
            Store.Conv c = st.conv(r.id());
            if (!c.canPost(me.id)) throw ApiError.of("post_not_allowed", "You can't post in this channel");
            Store.Msg m = c.msgIds.stream().map(st.msgs::get).filter(x -> x.user == me.id && r.has("device_message_id") && x.deviceId.equals(r.s("device_message_id"))).findFirst().orElse(null);
            if (m == null) {
                m = st.new Msg();
                m.conv = c.id; m.user = me.id; m.deviceId = r.s("device_message_id");
                compose(st, r.p, m, me, c);
                add(st, c, m, me);
            }
            return answer(st, m, me, "messages");
        });
        s.post("conversation/{cid}/message/{mid}/post-reply", r -> {
            Store.User me = r.me();
            Store.Conv c = readable(st, r.id(0), me);
            Store.Msg parent = st.msg(r.id(1));
            if (parent.conv != c.id || !parent.active()) throw ApiError.notFound("message");
            if (!c.active()) throw ApiError.of("post_not_allowed", "This channel is closed");
            Store.Msg m = parent.replies.stream().map(st.msgs::get).filter(x -> x.user == me.id && r.has("device_message_id") && x.deviceId.equals(r.s("device_message_id"))).findFirst().orElse(null);
            if (m == null) {
                m = st.new Msg();
                m.conv = c.id; m.user = me.id; m.parent = parent.id; m.kind = "user_reply"; m.deviceId = r.s("device_message_id");
                compose(st, r.p, m, me, c);
                if (parent.subKind.equals("question") && c.host(me.id)) m.subKind = "answer"; // a host's answer to a Q&A question
                addReply(st, c, parent, m, me);
            }
            return answer(st, m, me, "replies");
        });
        // Replies of one message, as MessageRepliesViewModel asks: scroll_direction new|old, anchoring_reply_id, and the
        // next/previous_page_payload it was given ({after_position} / {before_position}); an empty payload ends that direction.
        s.get("conversation/{cid}/message/{mid}/get-replies", r -> {
            Store.User me = r.me();
            Store.Conv c = readable(st, r.id(0), me);
            Store.Msg parent = st.msgs.get(r.id(1));
            if (parent == null || parent.conv != c.id || parent.parent > 0 || !parent.active())
                throw new ApiError(200, "message_not_found", "This post was deleted", "message_not_found");
            List<Store.Msg> all = parent.replies.stream().map(st.msgs::get).filter(Store.Msg::active).toList();
            int n = all.size(), from, to;
            if (r.has("after_position")) { from = (int) all.stream().filter(m -> m.position <= r.i("after_position")).count(); to = Math.min(n, from + Store.PAGE); }
            else if (r.has("before_position")) { to = (int) all.stream().filter(m -> m.position < r.i("before_position")).count(); from = Math.max(0, to - Store.PAGE); }
            else {
                int at = -1;
                for (int i = 0; i < n; i++) if (all.get(i).id == r.l("anchoring_reply_id")) at = i;
                from = at < 0 ? 0 : Math.max(0, at - Store.PAGE / 2); to = Math.min(n, from + Store.PAGE);
            }
            JSONObject d = new JSONObject();
            st.addConv(d, c, me, false);
            st.addMsg(d, parent, me);
            JSONArray arr = new JSONArray();
            for (Store.Msg m : all.subList(from, to)) arr.put(st.addMsg(d, m, me));
            d.put("result_type", "replies").put("replies", arr);
            d.put("previous_page_payload", from > 0 ? new JSONObject().put("before_position", all.get(from).position) : new JSONObject());
            d.put("next_page_payload", to < n ? new JSONObject().put("after_position", all.get(to - 1).position) : new JSONObject());
            return d;
        });
        s.post("message/{id}/edit", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            if (m.user != me.id || !m.active()) throw ApiError.of("edit_not_allowed", "You can only edit your own posts");
            compose(st, r.p, m, me, st.conv(m.conv));
            if (r.has("device_message_id")) m.deviceId = r.s("device_message_id"); // answered with the device id it was sent, as a post is
            m.touch();
            pushMsg(st, st.conv(m.conv), m);
            return answer(st, m, me, m.parent > 0 ? "replies" : "messages");
        });
        s.post("conversation/{id}/post-ama", r -> {
            Store.User me = r.me();
            Store.Conv c = readable(st, r.id(), me);
            if (c.amaAllowed == 0 || c.host(me.id) || !c.active()) throw ApiError.of("ama_not_allowed", "The hosts are not taking questions now");
            Store.Ama a = st.amas.values().stream().filter(x -> x.user == me.id && x.conv == c.id && r.has("device_message_id")
                    && x.content.optString("device_message_id").equals(r.s("device_message_id"))).findFirst().orElse(null);
            if (a == null) {
                a = st.new Ama();
                a.conv = c.id; a.user = me.id;
                a.content = new JSONObject(r.p.toString());
                JSONObject content = a.content.optJSONObject("content") == null ? new JSONObject() : a.content.getJSONObject("content"), stored = new JSONObject();
                Map<String, String> ids = serverIds(st, content, a.content.optJSONObject("included_entities") == null ? new JSONObject() : a.content.getJSONObject("included_entities"));
                for (String id : ids.values()) stored.put(id, st.entities.get(id));
                a.content.put("content", content).put("included_entities", stored).put("primary_entity_id", ids.getOrDefault(a.content.optString("primary_entity_id"), ""));
                st.amas.put(a.id, a);
                ConversationApi.pushInbox(st, c);
            }
            JSONObject d = new JSONObject(), j = amaJson(st, a, d);
            return d.put("result_type", "ama_post_list").put("ama_post_list", new JSONArray().put(j)).put("ama_posts", new JSONObject().put(String.valueOf(a.id), j));
        });
        s.post("ama-post/{id}/accept", r -> {
            Store.User me = r.me();
            Store.Ama a = ama(st, r, me, true);
            if (!a.status.equals("pending")) throw ApiError.of("ama_already_handled", "This question was already handled");
            Store.Conv c = st.conv(a.conv);
            Store.User asker = st.users.get(a.user);
            Store.Msg q = st.new Msg();
            q.conv = c.id; q.user = a.user; q.deviceId = a.content.optString("device_message_id");
            compose(st, a.content, q, asker, c);
            q.subKind = q.subKind.equals("question") ? "question" : "guest_post"; // the chat labels a guest story (sub_kind post) a guest post
            add(st, c, q, asker);
            Store.Msg reply = st.new Msg();
            reply.conv = c.id; reply.user = me.id; reply.parent = q.id; reply.kind = "user_reply";
            compose(st, r.o("reply").length() > 0 ? r.o("reply") : r.p, reply, me, c);
            reply.subKind = "answer";
            if (!reply.text().isEmpty() || reply.content.optJSONArray("attachments") != null) addReply(st, c, q, reply, me);
            else st.msgs.put(reply.id, reply);
            a.status = "accepted"; a.acceptedMessageId = q.id; a.uts = st.uts();
            JSONObject d = answer(st, q, me, "messages");
            return d.put("ama_posts", new JSONObject().put(String.valueOf(a.id), amaJson(st, a, d)));
        });
        s.post("ama-post/{id}/ignore", r -> {
            Store.Ama a = ama(st, r, r.me(), true);
            a.status = "ignored"; a.uts = st.uts();
            ConversationApi.pushInbox(st, st.conv(a.conv));
            JSONObject d = new JSONObject();
            return d.put("ama_posts", new JSONObject().put(String.valueOf(a.id), amaJson(st, a, d)));
        });
        s.post("ama-post/{id}/delete", r -> {
            Store.Ama a = ama(st, r, r.me(), false);
            a.status = "deleted"; a.uts = st.uts();
            ConversationApi.pushInbox(st, st.conv(a.conv));
            JSONObject d = new JSONObject();
            return d.put("ama_posts", new JSONObject().put(String.valueOf(a.id), amaJson(st, a, d)));
        });
        s.get("ama-post/{id}/details", r -> {
            Store.User me = r.me();
            Store.Ama a = ama(st, r, me, false);
            JSONObject d = new JSONObject();
            d.put("ama_posts", new JSONObject().put(String.valueOf(a.id), amaJson(st, a, d)));
            st.addUserFull(d, st.users.get(a.user), me);
            return d;
        });
        s.post("message/{id}/delete", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            Store.Conv c = st.conv(m.conv);
            if (m.user != me.id && !c.host(me.id)) throw ApiError.of("delete_not_allowed", "You can't delete this post");
            m.status = "deleted"; m.touch(); c.touch();
            pushMsg(st, c, m);
            return answer(st, m, me, m.parent > 0 ? "replies" : "messages");
        });
        s.post("message/{id}/update-message-location", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            if (m.user != me.id) throw ApiError.of("edit_not_allowed", "You can only edit your own posts");
            String key = r.o("content").optString("tagged_place");
            JSONObject e = r.o("included_entities").optJSONObject(key);
            if (e == null) throw ApiError.of("place_required", "Please choose a place");
            m.content.put("tagged_place", st.entity(e.put("content_type", "place")));
            m.touch();
            pushMsg(st, st.conv(m.conv), m);
            return answer(st, m, me, "messages");
        });
        for (String f : new String[]{"feature", "un-feature"}) s.post("message/{id}/" + f, r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            Store.Conv c = st.conv(m.conv);
            if (!c.host(me.id)) throw ApiError.of("not_allowed", "Only the hosts can feature posts");
            m.content.put("is_featured", f.equals("feature") ? 1 : 0);
            m.touch();
            pushMsg(st, c, m);
            return answer(st, m, me, "messages");
        });
        s.post("message/{id}/post-reaction", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            Store.Conv c = readable(st, m.conv, me);
            String text = r.s("display_text");
            if (text.isEmpty() || !m.active() || !c.active()) throw ApiError.of("reaction_not_allowed", "You can't react to this post");
            stopWords(text);
            boolean on = !r.s("status").equals("0");
            if (on) m.reactions.computeIfAbsent(text, k -> new LinkedHashSet<>()).add(me.id);
            else if (m.reactions.containsKey(text)) { m.reactions.get(text).remove(me.id); if (m.reactions.get(text).isEmpty()) m.reactions.remove(text); }
            m.touch();
            if (on) st.notify(m.user, "reactions", me.id, c, m, null, "reacted to your post");
            st.pushConv(c, u -> {
                JSONObject p = new JSONObject().put("result_type", "activities").put("activity_type", "reaction").put("activities", new JSONArray().put(new JSONObject()
                        .put("id", "r" + m.id).put("activity_type", "reaction").put("entity_type", "message").put("entity_id", m.id)
                        .put("payload", new JSONObject().put("user_id", me.id).put("message_id", m.id).put("conversation_id", c.id).put("display_text", text).put("status", on ? 1 : 0))));
                st.addMsg(p, m, u);
                return p;
            });
            JSONObject d = new JSONObject();
            st.addMsg(d, m, me);
            return d;
        });
        s.get("message/{id}/reaction-users", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            readable(st, m.conv, me);
            // none asked (the reactions screen's first page): the first reaction's users, named in meta as the app's first tab
            String asked = r.s("current_reaction");
            String cur = asked.isEmpty() && !m.reactions.isEmpty() ? m.reactions.keySet().iterator().next() : asked;
            Set<Long> ids = new LinkedHashSet<>();
            m.reactions.forEach((k, v) -> { if (cur.isEmpty() || k.equals(cur)) ids.addAll(v); });
            JSONObject d = UserApi.userList(st, r, ids);
            d.getJSONObject("meta").put("current_reaction", cur);
            if (d.getJSONObject("meta").getInt("has_more") == 1) d.put("next_page_payload", new JSONObject().put("page", r.page() + 1));
            table(st, d, m, me);
            return d;
        });
        s.get("config/validate-stop-words", r -> { stopWords(r.s("text")); return new JSONObject(); });
        s.get("message/{id}/fetch-share-info", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            readable(st, m.conv, me);
            JSONObject d = new JSONObject();
            st.put(d, "message_share_info", m.id, st.messageShare(m));
            return d;
        });
        s.post("message/{id}/increase-view-count", r -> {
            Store.Msg m = st.msg(r.id());
            readable(st, m.conv, r.me());
            // one view per user: a spotlight's watch is reported by the viewer's pager and by its page's first replies
            if (m.viewers.add(r.me().id)) { m.views++; m.touch(); st.conv(m.conv).views++; }
            return new JSONObject().put("total_views", m.views);
        });
        for (String path : new String[]{"get-spotlights", "get-spotlights-by-filter"}) s.get("conversation/{id}/" + path, r -> {
            Store.User me = r.me();
            Store.Conv c = readable(st, r.id(), me);
            String filter = r.has("filter") ? r.s("filter") : "live";
            long now = Store.now();
            List<Store.Msg> list = st.activeMessages(c).stream().filter(m -> m.content.has("spotlight") && (filter.equals("all")
                    || (filter.equals("live") == (Store.spotlightExpiry(m) > now)))).toList();
            // pages as the viewer asks: the next/previous_page_payload it was given ({after_position} / {before_position}),
            // else a page around message_id; an empty payload ends that direction
            int n = list.size(), from, to, anchor = 0;
            for (int i = 0; i < n; i++) if (list.get(i).id == r.l("message_id")) anchor = i;
            if (r.has("after_position")) { from = (int) list.stream().filter(m -> m.position <= r.i("after_position")).count(); to = Math.min(n, from + Store.PAGE); }
            else if (r.has("before_position")) { to = (int) list.stream().filter(m -> m.position < r.i("before_position")).count(); from = Math.max(0, to - Store.PAGE); }
            else { from = Math.max(0, anchor - Store.PAGE / 2); to = Math.min(n, from + Store.PAGE); }
            JSONObject d = new JSONObject(), views = new JSONObject();
            st.addConv(d, c, me, false);
            JSONArray arr = new JSONArray();
            for (Store.Msg m : list.subList(from, to)) {
                arr.put(st.addMsg(d, m, me));
                views.put(String.valueOf(m.id), 1);
            }
            d.put("previous_page_payload", from > 0 ? new JSONObject().put("before_position", list.get(from).position) : new JSONObject());
            d.put("next_page_payload", to < n ? new JSONObject().put("after_position", list.get(to - 1).position) : new JSONObject());
            return d.put("result_type", "messages").put("messages", arr).put("anchoring_message_id", list.isEmpty() ? 0 : list.get(anchor).id)
                    .put("anchoring_message_index", Math.max(0, anchor - from)).put("increase_views_in_realtime", views);
        });
        s.post("message/{id}/notify/send", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            Store.Conv c = readable(st, m.conv, me);
            int n = 0;
            for (Object o : r.a("reciepient_list")) {
                long u = Req.num(String.valueOf(o));
                if (st.users.containsKey(u) && c.canRead(u)) { st.notify(u, "messages", me.id, c, m, null, "wants you to see a post in " + c.title); n++; }
            }
            return new JSONObject().put("total_notified", n);
        });
        s.get("message/{id}/notify/recipients-list", r -> {
            Store.User me = r.me();
            Store.Msg m = st.msg(r.id());
            Store.Conv c = readable(st, m.conv, me);
            return ConversationApi.pagedUsers(st, r, c, c.members.stream().filter(u -> u != me.id).toList());
        });
        s.post("report-abuse/message", r -> UserApi.report(st, r, "message", st.msg(r.l("message_id")).id));
        s.get("suggest-tags", r -> {
            r.me();
            String text = r.s("text");
            Set<String> names = new LinkedHashSet<>();
            Matcher h = Pattern.compile("#(\\w+)").matcher(text);
            while (h.find()) names.add(h.group(1));
            st.tags.values().forEach(t -> { if (Pattern.compile("\\b" + Pattern.quote(t) + "\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) names.add(t); });
            return new JSONObject().put("tag_names", new JSONArray(names));
        });
        s.get("process-link", r -> {
            r.me();
            java.net.URI u;
            try { u = new java.net.URI(r.s("sourceUrl")); } catch (Exception e) { throw ApiError.of("invalid_url", "This link is not valid"); }
            if (u.getHost() == null) throw ApiError.of("invalid_url", "This link is not valid");
            String path = u.getPath() == null ? "" : u.getPath().replaceAll("[/_-]+", " ").trim();
            // a plain link is a web page preview ("html", LinkPreview); display_text is the link as the post's text shows it
            JSONObject payload = new JSONObject().put("title", path.isEmpty() ? u.getHost() : path).put("display_text", u.toString())
                    .put("description", "").put("image_url", "").put("domain", u.getHost()).put("href", u.toString());
            JSONObject e = new JSONObject().put("content_type", "html").put("player_type", "native").put("payload", payload);
            Matcher yt = YOUTUBE.matcher(u.toString());
            if (VIDEO_FILE.matcher(u.getPath() == null ? "" : u.getPath()).find()) { // a video file: the app plays it natively (its size and length unknown here)
                e.put("content_type", "video");
                payload.put("video_url", u.toString());
            } else if (yt.find()) { // a YouTube video: the app's YouTube player, by its id
                e.put("content_type", "video").put("player_type", "youtube");
                payload.put("video_id", yt.group(1));
            }
            if (e.getString("content_type").equals("video")) // no frame of it is fetched here: its poster is the server's grey default picture
                payload.put("image_url", st.base + "files/" + PepoServer.AVATAR);
            String id = st.entity(e);
            return new JSONObject().put("result_type", "links").put("links", new JSONArray().put(new JSONObject().put("e_id", id).put("source_url", u.toString())))
                    .put("included_entities", new JSONObject().put(id, st.entities.get(id)));
        });
    }

    /** The chat's filters (FilterSelectionView): featured, trending (reacted or replied), spotlights, Q&A, my posts; "" is all. */
    static boolean inFilter(String f, Store.Msg m, Store.User me) {
        switch (f) {
            case "featured": return m.content.optInt("is_featured") == 1;
            case "trending": return m.totalReactions() > 0 || !m.replies.isEmpty();
            case "spotlights": return m.content.has("spotlight");
            case "by_guest_user": return m.subKind.equals("question");
            case "my_posts": return m.user == me.id;
            default: return true;
        }
    }

    static Store.Conv readable(Store st, long cid, Store.User me) {
        Store.Conv c = st.conv(cid);
        if (c.canRead(me.id)) return c;
        if (!c.canSee(me.id)) throw new ApiError(200, "secret_chat_no_access", "This channel is secret", "secret_chat_no_access");
        throw new ApiError(200, "request_access", "Ask the hosts to let you in", "request_access",
                new JSONObject().put("request_button_state", ConversationApi.buttonState(c, me.id)));
    }

    static void stopWords(String text) {
        for (String w : text.toLowerCase().split("\\W+")) if (STOP_WORDS.contains(w)) throw ApiError.of("stop_word", "Please keep it friendly");
    }

    static Store.Ama ama(Store st, Req r, Store.User me, boolean hostOnly) {
        Store.Ama a = st.amas.get(r.id());
        if (a == null || a.status.equals("deleted")) throw ApiError.notFound("ama_post");
        Store.Conv c = st.conv(a.conv);
        if (!c.host(me.id) && (hostOnly || a.user != me.id)) throw ApiError.of("not_allowed", "Only the hosts can do this");
        return a;
    }

    /** A guest post as the inbox and the answer screen read it; its entities (stored under server ids by post-ama) go into d's included_entities table. */
    static JSONObject amaJson(Store st, Store.Ama a, JSONObject d) {
        JSONObject content = new JSONObject(a.content.optJSONObject("content") == null ? "{}" : a.content.getJSONObject("content").toString());
        JSONObject inc = a.content.optJSONObject("included_entities") == null ? new JSONObject() : a.content.getJSONObject("included_entities");
        for (String k : inc.keySet()) Store.table(d, "included_entities").put(k, inc.get(k));
        // a pending guest post is "active" to the app (its inbox row offers reply and decline); sub_kind: question or post;
        // the answer screen reads it as a message (message_id); chat_id is its channel, as everywhere in the app
        return new JSONObject().put("id", a.id).put("message_id", a.id).put("chat_id", a.conv).put("uts", a.uts).put("status", a.status.equals("pending") ? "active" : a.status).put("user_id", a.user).put("conversation_id", a.conv)
                .put("sub_kind", a.content.optString("sub_kind")).put("primary_entity_id", a.content.optString("primary_entity_id"))
                .put("timestamp", a.ts).put("content", content.put("accepted_message_id", a.acceptedMessageId));
    }

    /** Reads the app's post body (content, included_entities with temporary ids, tags) into the message. */
    static void compose(Store st, JSONObject body, Store.Msg m, Store.User me, Store.Conv c) {
        JSONObject content = new JSONObject(body.optJSONObject("content") == null ? "{}" : body.getJSONObject("content").toString());
        JSONObject inc = body.optJSONObject("included_entities") == null ? new JSONObject() : body.getJSONObject("included_entities");
        Map<String, String> ids = serverIds(st, content, inc);
        List<Long> mentioned = new ArrayList<>();
        for (String k : inc.keySet()) {
            JSONObject e = inc.optJSONObject(k);
            if (e != null && "user".equals(e.optString("content_type"))) mentioned.add(e.optJSONObject("payload") == null ? 0 : e.getJSONObject("payload").optLong("user_id"));
        }
        String text = content.optString("text");
        JSONObject spot = content.optJSONObject("spotlight");
        if (spot != null) { // the server times the window, in seconds (the app sends its clock in ms)
            long start = Store.now();
            spot.put("start_timestamp", start).put("expiry_timestamp", start + (spot.optLong("expiry") > 0 ? spot.optLong("expiry") : 86400));
        }
        content.put("by_co_host", c.cohosts.contains(me.id) ? 1 : 0).put("is_featured", m.content.optInt("is_featured")).put("is_trending", 0);
        m.content = content;
        m.subKind = body.optString("sub_kind", m.subKind).isEmpty() ? m.subKind : body.optString("sub_kind", m.subKind);
        m.primaryEntity = ids.getOrDefault(body.optString("primary_entity_id"), "");
        JSONArray incIds = content.optJSONArray("includes") == null ? new JSONArray() : content.getJSONArray("includes");
        for (int i = 0; i < incIds.length() && m.primaryEntity.isEmpty(); i++) // a video link's post: the video is its primary content
            if ("video".equals(st.entities.getOrDefault(incIds.optString(i), new JSONObject()).optString("content_type"))) m.primaryEntity = incIds.optString(i);
        JSONArray tagNames = body.optJSONArray("tags") == null ? new JSONArray() : body.getJSONArray("tags");
        Matcher h = Pattern.compile("#(\\w+)").matcher(text);
        while (h.find()) tagNames.put(h.group(1));
        m.tagIds.clear();
        m.tagIds.addAll(st.tagIdsFor(tagNames));
        for (long u : mentioned) if (u != me.id && st.users.containsKey(u) && c.canRead(u)) st.notify(u, "at_mention", me.id, c, m.parent > 0 ? st.msgs.get(m.parent) : m, m.parent > 0 ? m : null, "mentioned you in " + c.title);
    }

    /** Stores a body's included entities (the app's temporary ids) under new server ids and puts those ids into its content
     *  (text, includes, attachments, tagged_place); answers the temporary ids' server ids. */
    static Map<String, String> serverIds(Store st, JSONObject content, JSONObject inc) {
        Map<String, String> ids = new HashMap<>();
        for (String k : inc.keySet()) if (inc.optJSONObject(k) != null) ids.put(k, st.entity(inc.getJSONObject(k)));
        String text = content.optString("text");
        for (Map.Entry<String, String> e : ids.entrySet()) text = text.replaceAll("(?<![\\w-])" + Pattern.quote(e.getKey()) + "(?!\\w)", e.getValue());
        content.put("text", text);
        for (String k : new String[]{"includes", "attachments"}) {
            JSONArray a = content.optJSONArray(k), out = new JSONArray();
            if (a == null) continue;
            for (int i = 0; i < a.length(); i++) out.put(ids.getOrDefault(a.optString(i), a.optString(i)));
            content.put(k, out);
        }
        if (content.has("tagged_place")) content.put("tagged_place", ids.getOrDefault(content.optString("tagged_place"), content.optString("tagged_place")));
        return ids;
    }

    static void add(Store st, Store.Conv c, Store.Msg m, Store.User author) {
        if (c.pub()) c.members.add(author.id);
        m.position = ++c.lastPos;
        st.msgs.put(m.id, m);
        c.msgIds.add(m.id);
        c.lastMsgId = m.id; c.pts = m.ts;
        c.touch();
        pushMsg(st, c, m);
        for (long uid : new ArrayList<>(c.members)) ConversationApi.pushActivity(st, uid, c, "message", m);
    }

    static void addReply(Store st, Store.Conv c, Store.Msg parent, Store.Msg m, Store.User author) {
        m.position = ++parent.lastReplyPos;
        st.msgs.put(m.id, m);
        parent.replies.add(m.id);
        parent.touch();
        st.notify(parent.user, "replies", author.id, c, parent, m, "replied to your post");
        pushMsg(st, c, m);
    }

    /** chatQueue push of a new or changed message/reply to the conversation's members and subscribers. */
    static void pushMsg(Store st, Store.Conv c, Store.Msg m) {
        String key = m.parent > 0 ? "replies" : "messages";
        st.pushConv(c, u -> {
            JSONObject p = new JSONObject();
            st.addConv(p, c, u, false);
            if (m.parent > 0) st.addMsg(p, st.msgs.get(m.parent), u);
            JSONObject j = st.addMsg(p, m, u);
            return p.put("result_type", key).put(key, new JSONArray().put(j));
        });
    }

    /** Answer to a post/edit: data.result_type = key, data[key] = [the message], plus its tables. */
    static JSONObject answer(Store st, Store.Msg m, Store.User me, String key) {
        JSONObject d = new JSONObject();
        st.addConv(d, st.conv(m.conv), me, false);
        if (m.parent > 0) st.addMsg(d, st.msgs.get(m.parent), me);
        JSONObject j = st.addMsg(d, m, me);
        return d.put("result_type", key).put(key, new JSONArray().put(j));
    }

    static void table(Store st, JSONObject d, Store.Msg m, Store.User me) {
        st.table(d, "message_reactions").put(String.valueOf(m.id), st.reactionsJson(m, me.id));
    }
}
