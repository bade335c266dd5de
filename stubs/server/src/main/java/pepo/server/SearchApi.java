// Part of the replacement backend server (stand-in for the app's API): search over its own data, tags, places
// (a small shipped list of cities and places plus the places users tagged; no outside service), images (uploaded ones),
// deep links (where-to-go) and app-launch tracking.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;

class SearchApi {
    static final Object[][] CITIES = {{"New York", "United States", 40.7128, -74.0060}, {"San Francisco", "United States", 37.7749, -122.4194},
            {"London", "United Kingdom", 51.5074, -0.1278}, {"Paris", "France", 48.8566, 2.3522}, {"Berlin", "Germany", 52.52, 13.405},
            {"Mumbai", "India", 19.076, 72.8777}, {"Bengaluru", "India", 12.9716, 77.5946}, {"Delhi", "India", 28.7041, 77.1025},
            {"Pune", "India", 18.5204, 73.8567}, {"Tokyo", "Japan", 35.6762, 139.6503}, {"Sydney", "Australia", -33.8688, 151.2093},
            {"Toronto", "Canada", 43.6532, -79.3832}, {"Singapore", "Singapore", 1.3521, 103.8198}, {"Dubai", "United Arab Emirates", 25.2048, 55.2708}};
    /** Places (not cities) the picker finds too: name, city, country, lat, lng. */
    static final Object[][] SPOTS = {{"Central Park", "New York", "United States", 40.7829, -73.9654}, {"Golden Gate Park", "San Francisco", "United States", 37.7694, -122.4862},
            {"Eiffel Tower", "Paris", "France", 48.8584, 2.2945}, {"Hyde Park", "London", "United Kingdom", 51.5073, -0.1657}, {"Shivaji Park", "Mumbai", "India", 19.0269, 72.838}};

    static JSONObject city(Object[] c) {
        String name = (String) c[0], country = (String) c[1];
        return new JSONObject().put("display_text", name).put("vicinity", country).put("google_place_id", "city-" + ConversationApi.slug(name))
                .put("latitude", c[2]).put("longitude", c[3]).put("city", name).put("country", country).put("href", "")
                .put("address_components", new JSONObject().put("locality", new JSONObject().put("long_name", name)).put("country", new JSONObject().put("long_name", country)));
    }

    static JSONObject spot(Object[] c) {
        JSONObject p = city(new Object[]{c[1], c[2], c[3], c[4]});
        return p.put("display_text", c[0]).put("vicinity", c[1] + ", " + c[2]).put("google_place_id", "place-" + ConversationApi.slug((String) c[0]));
    }

    /** The shipped cities (and places), and every place users have tagged, one per google_place_id. */
    static List<JSONObject> places(Store st, boolean citiesOnly) {
        Map<String, JSONObject> m = new LinkedHashMap<>();
        for (Object[] c : CITIES) m.put(city(c).getString("google_place_id"), city(c));
        if (!citiesOnly) for (Object[] c : SPOTS) m.put(spot(c).getString("google_place_id"), spot(c));
        if (!citiesOnly) for (JSONObject e : st.entities.values()) {
            JSONObject p = e.optJSONObject("payload");
            if ("place".equals(e.optString("content_type")) && p != null && !p.optString("google_place_id").isEmpty()) m.putIfAbsent(p.getString("google_place_id"), p);
        }
        return new ArrayList<>(m.values());
    }

    static double dist(JSONObject p, double lat, double lng) { return Math.hypot(p.optDouble("latitude", 999) - lat, p.optDouble("longitude", 999) - lng); }

    static JSONObject placeList(List<JSONObject> list) { return new JSONObject().put("result_type", "places").put("places", new JSONArray(list.subList(0, Math.min(Store.PAGE, list.size())))); }

    static void register(PepoServer s) {
        Store st = s.store;
        s.get("search", r -> {
            Store.User me = r.me();
            String q = r.s("q").toLowerCase();
            if (q.isEmpty()) throw ApiError.of("query_required", "Type something to search");
            Set<String> kinds = new HashSet<>();
            for (Object o : r.a("supported_entities")) kinds.add(String.valueOf(o));
            if (kinds.isEmpty()) kinds.addAll(List.of("conversation", "user", "tag", "search_message"));
            List<String[]> hits = new ArrayList<>();
            if (kinds.contains("conversation")) st.convs.values().stream().filter(c -> c.canSee(me.id) && !c.kind.equals("secret_messaging") && (c.title + " " + c.description + " "
                    + c.tagIds.stream().map(st.tags::get).toList()).toLowerCase().contains(q)).forEach(c -> hits.add(new String[]{"conversation", "" + c.id}));
            if (kinds.contains("user")) st.users.values().stream().filter(u -> u.active && !st.blockedEither(me.id, u.id) && u.name.toLowerCase().contains(q))
                    .forEach(u -> hits.add(new String[]{"user", "" + u.id}));
            if (kinds.contains("tag")) st.tags.forEach((id, n) -> { if (n.toLowerCase().contains(q)) hits.add(new String[]{"tag", "" + id}); });
            if (kinds.contains("search_message")) st.msgs.values().stream().filter(m -> m.parent == 0 && m.active() && st.convs.get(m.conv).canRead(me.id)
                    && m.text().toLowerCase().contains(q)).forEach(m -> hits.add(new String[]{"search_message", "" + m.id}));
            JSONObject d = results(st, me, hits, r.i("offset"));
            d.getJSONObject("meta").put("q", r.s("q")); // SearchResultsFragment keeps it as the query its rows are for
            return d;
        });
        s.get("search/suggestions", r -> {
            Store.User me = r.me();
            List<String> list = new ArrayList<>(st.tags.values());
            st.convs.values().stream().filter(c -> c.pub() && c.active()).sorted(Comparator.comparingInt(c -> -c.members.size())).limit(10).forEach(c -> list.add(c.title));
            me.tagIds.forEach(t -> list.remove(st.tags.get(t)));
            return new JSONObject().put("suggested_strings", new JSONArray(list.subList(0, Math.min(10, list.size()))));
        });
        s.get("tag/entities", r -> {
            Store.User me = r.me();
            long t = r.l("tag_id");
            if (!st.tags.containsKey(t)) throw ApiError.notFound("tag");
            Set<String> kinds = new HashSet<>();
            for (Object o : r.a("supported_entities")) kinds.add(String.valueOf(o));
            if (kinds.isEmpty()) kinds.addAll(List.of("conversation", "user", "search_message"));
            List<String[]> hits = new ArrayList<>();
            Set<Long> related = new LinkedHashSet<>(); // "tag": the tags found together with this one
            if (kinds.contains("conversation") || kinds.contains("tag")) st.convs.values().stream().filter(c -> c.canSee(me.id) && c.tagIds.contains(t)).forEach(c -> {
                if (kinds.contains("conversation")) hits.add(new String[]{"conversation", "" + c.id});
                related.addAll(c.tagIds); });
            if (kinds.contains("user") || kinds.contains("tag")) st.users.values().stream().filter(u -> u.active && u.tagIds.contains(t)).forEach(u -> {
                if (kinds.contains("user")) hits.add(new String[]{"user", "" + u.id});
                related.addAll(u.tagIds); });
            if (kinds.contains("search_message")) st.msgs.values().stream().filter(m -> m.active() && m.tagIds.contains(t) && st.convs.get(m.conv).canRead(me.id)).forEach(m -> hits.add(new String[]{"search_message", "" + m.id}));
            related.remove(t);
            if (kinds.contains("tag")) related.forEach(id -> hits.add(new String[]{"tag", "" + id}));
            JSONObject d = results(st, me, hits, r.i("offset"));
            st.addTags(d, List.of(t));
            return d;
        });
        s.get("tag/search", r -> {
            String q = r.s("q").toLowerCase().replaceFirst("^#", "");
            List<Long> ids = st.tags.entrySet().stream().filter(e -> e.getValue().toLowerCase().contains(q)).map(Map.Entry::getKey).toList();
            JSONObject d = new JSONObject();
            List<Long> page = Store.page(d, "tag_list", ids, r.page(), r.s("list_id"));
            st.addTags(d, page);
            page.forEach(t -> d.getJSONArray("tag_list").put(d.getJSONObject("tags").getJSONObject(String.valueOf(t))));
            d.getJSONObject("meta").put("q", r.s("q"));
            return d;
        });
        s.get("search/google-places-autocomplete", r -> {
            r.me();
            String q = r.s("q").toLowerCase();
            List<JSONObject> l = new ArrayList<>(places(st, false).stream().filter(p -> (p.optString("display_text") + " " + p.optString("vicinity")).toLowerCase().contains(q)).toList());
            if (r.has("latitude")) l.sort(Comparator.comparingDouble(p -> dist(p, r.d("latitude"), r.d("longitude"))));
            return placeList(l);
        });
        s.get("search/google-cities", r -> {
            r.me();
            String q = r.s("q").toLowerCase();
            List<JSONObject> l = new ArrayList<>(places(st, true).stream().filter(p -> (p.getString("display_text") + ", " + p.getString("vicinity")).toLowerCase().startsWith(q)).toList());
            if (r.flag("strict_bound")) { // resolving a device's fix: only the cities near it, nearest first
                l.removeIf(p -> dist(p, r.d("latitude"), r.d("longitude")) > 1);
                l.sort(Comparator.comparingDouble(p -> dist(p, r.d("latitude"), r.d("longitude"))));
            }
            return placeList(l);
        });
        s.get("search/google-nearby-places-search", r -> {
            r.me();
            List<JSONObject> l = new ArrayList<>(places(st, false));
            l.sort(Comparator.comparingDouble(p -> dist(p, r.d("latitude"), r.d("longitude"))));
            return placeList(l);
        });
        s.get("search/popular-cities", r -> {
            r.me();
            // the shipped cities, most users (their current city) and channels (their place, or a place in that city) first
            Map<String, String> cityOf = new HashMap<>();
            for (JSONObject p : places(st, false)) cityOf.put(p.optString("google_place_id"), p.optString("city"));
            List<String> in = new ArrayList<>();
            st.users.values().stream().filter(u -> u.active).forEach(u -> in.add(cityOf.getOrDefault(u.cityId, "")));
            st.convs.values().stream().filter(c -> !c.status.equals("deleted") && st.entities.containsKey(c.placeId))
                    .forEach(c -> in.add(cityOf.getOrDefault(String.valueOf(st.entities.get(c.placeId).optQuery("/payload/google_place_id")), "")));
            List<JSONObject> l = new ArrayList<>(places(st, true));
            l.sort(Comparator.comparingInt(p -> -Collections.frequency(in, p.getString("city"))));
            return placeList(l);
        });
        s.get("search/google-places-details", r -> {
            r.me();
            JSONObject p = places(st, false).stream().filter(x -> x.optString("google_place_id").equals(r.s("place_id"))).findFirst().orElseThrow(() -> ApiError.notFound("place"));
            return new JSONObject().put("google_place_detail", new JSONObject().put(p.getString("google_place_id"), p)); // keyed by the place id, as the previews read it
        });
        s.get("search/google-images", r -> {
            r.me();
            String q = r.s("q").toLowerCase();
            List<JSONObject> all = st.uploads.entrySet().stream().filter(e -> e.getValue().bytes != null && e.getValue().type.startsWith("image/") && e.getValue().name.toLowerCase().contains(q))
                    .map(e -> { String u = st.base + "files/" + e.getKey() + "/" + e.getValue().name; return new JSONObject().put("image_url", u).put("thumb_url", u); }).toList();
            JSONObject d = new JSONObject();
            Store.page(d, "images", all, r.page(), "").forEach(d.getJSONArray("images")::put);
            d.getJSONObject("meta").put("q", r.s("q"));
            return d;
        });
        s.get("where-to-go", r -> {
            Store.User me = r.me();
            String[] seg = r.s("url").replaceFirst("^[a-z]+://[^/]+", "").replaceAll("^/+|/+$", "").split("[/?#]");
            if (seg.length >= 2 && seg[0].equals("c")) {
                Store.Conv c = st.convs.values().stream().filter(x -> x.permalink.equals(seg[1]) && x.canSee(me.id) && !x.status.equals("deleted")).findFirst().orElseThrow(() -> ApiError.notFound("conversation"));
                JSONObject g = new JSONObject().put("g", "c").put("c", c.id);
                if (seg.length >= 4 && seg[2].equals("m") && st.msgs.containsKey(Req.num(seg[3]))) g.put("g", "m_fs").put("m", Req.num(seg[3])).put("p", st.msgs.get(Req.num(seg[3])).position);
                return new JSONObject().put("go_to", g);
            }
            if (seg.length >= 2 && seg[0].equals("u")) return new JSONObject().put("go_to", new JSONObject().put("g", "p").put("u", st.user(Req.num(seg[1])).id));
            if (seg.length >= 2 && seg[0].equals("t")) {
                Map.Entry<Long, String> t = st.tags.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(seg[1])).findFirst().orElseThrow(() -> ApiError.notFound("tag"));
                return new JSONObject().put("go_to", new JSONObject().put("g", "tp").put("t_n", t.getValue()).put("t", t.getKey()));
            }
            throw ApiError.of("unknown_link", "This link can't be opened in the app");
        });
        s.get("ads/app-launch-track", r -> { st.launches.add(r.p); return new JSONObject(); });
    }

    /** A search-style list: data.result_type = "search_results" of {e_type, e_id}, the entity tables, meta{has_more, next_page_payload}. */
    static JSONObject results(Store st, Store.User me, List<String[]> hits, int offset) {
        JSONObject d = new JSONObject();
        JSONArray arr = new JSONArray();
        int end = Math.min(hits.size(), offset + Store.PAGE);
        for (String[] h : hits.subList(Math.min(offset, end), end)) {
            long id = Req.num(h[1]);
            switch (h[0]) {
                case "conversation" -> st.addConv(d, st.convs.get(id), me);
                case "user" -> st.addUserFull(d, st.users.get(id), me);
                case "tag" -> st.addTags(d, List.of(id));
                default -> {
                    Store.Msg m = st.msgs.get(id);
                    st.addMsg(d, m, me);
                    st.addConv(d, st.convs.get(m.conv), me);
                    JSONArray att = new JSONArray();
                    JSONArray a = m.content.optJSONArray("attachments");
                    for (int i = 0; a != null && i < a.length(); i++) att.put(new JSONObject().put("attachment_type", "included_entity").put("attachment_id", a.optString(i)));
                    st.put(d, "search_messages", id, new JSONObject().put("message_id", id).put("conversation_id", m.conv).put("user_id", m.user).put("uts", m.uts)
                            .put("text", m.text()).put("includes", m.content.optJSONArray("includes") == null ? new JSONArray() : m.content.getJSONArray("includes")).put("search_attachments", att));
                }
            }
            arr.put(new JSONObject().put("e_type", h[0]).put("e_id", h[1]));
        }
        JSONObject next = new JSONObject().put("offset", end);
        return d.put("result_type", "search_results").put("search_results", arr).put("search_links", new JSONObject())
                .put("meta", new JSONObject().put("has_more", end < hits.size() ? 1 : 0).put("next_page_payload", next)).put("next_page_payload", next);
    }
}
