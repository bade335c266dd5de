// Part of the replacement backend server (stand-in for the app's socket server): socket.io (netty-socketio) on
// 127.0.0.1. The app connects with the connection_payload of get-socket-connection-params (user_id, token) as its
// query; the server pushes "userQueue"/"chatQueue" and takes the app's emits.
package pepo.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;

public class SocketHub {
    private final Store store;
    private final SocketIOServer io;
    private final Map<Long, Set<SocketIOClient>> byUser = new HashMap<>();
    private final Map<Long, Set<Long>> subscribed = new HashMap<>(); // conversation -> users

    SocketHub(Store store, int port) {
        this.store = store;
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.getSocketConfig().setReuseAddress(true);
        cfg.setAuthorizationListener(h -> {
            synchronized (store) {
                Long uid = store.sessions.get(h.getSingleUrlParam("token"));
                return uid != null && String.valueOf(uid).equals(h.getSingleUrlParam("user_id"));
            }
        });
        io = new SocketIOServer(cfg);
        io.addConnectListener(c -> { synchronized (store) { byUser.computeIfAbsent(uid(c), k -> new LinkedHashSet<>()).add(c); } });
        io.addDisconnectListener(c -> { synchronized (store) { Optional.ofNullable(byUser.get(uid(c))).ifPresent(s -> s.remove(c)); } });
        on("subscribeConversation", (u, o) -> subscribed.computeIfAbsent(convId(o), k -> new HashSet<>()).add(u.id));
        on("unsubscribeConversation", (u, o) -> Optional.ofNullable(subscribed.get(convId(o))).ifPresent(s -> s.remove(u.id)));
        on("updateConversationReadCount", (u, o) -> readMark(u, o, false));
        on("markSpotlightRead", (u, o) -> readMark(u, o, true));
        on("markNotificationFeedRead", (u, o) -> {
            Store.Notif n = store.notifs.get(Req.num(o.optString("notification_id", o.optString("id"))));
            if (n != null && n.user == u.id && !n.read) {
                n.read = true; n.uts = store.uts();
                if (!n.seen) toUser(u.id, "userQueue", new JSONObject().put("result_type", "notification_counts")
                        .put("notification_counts", new JSONArray().put(new JSONObject().put("id", n.id).put("notification_unread_delta", -1))));
            }
        });
        on("markSecretChannelsFeedRead", (u, o) -> store.convs.values().stream().filter(c -> c.kind.equals("secret_messaging") && c.member(u.id))
                .forEach(c -> c.reads.put(u.id, new JSONObject().put("message_id", c.lastMsgId).put("position", c.lastPos).put("count", store.activeMessages(c).size()))));
    }

    private static long uid(SocketIOClient c) { return Req.num(String.valueOf(c.getHandshakeData().getSingleUrlParam("user_id"))); }
    private static long convId(JSONObject o) { return o.has("conversation_id") ? o.optLong("conversation_id") : o.optLong("id"); }

    private void on(String event, java.util.function.BiConsumer<Store.User, JSONObject> f) {
        io.addEventListener(event, Object.class, (client, data, ack) -> {
            synchronized (store) {
                Store.User u = store.users.get(uid(client));
                if (u == null) return;
                Object d = data instanceof Map<?, ?> m ? new JSONObject(m) : data instanceof String s && s.startsWith("{") ? new JSONObject(s) : new JSONObject();
                f.accept(u, (JSONObject) d);
            }
        });
    }

    private void readMark(Store.User u, JSONObject o, boolean spotlight) {
        Store.Conv c = store.convs.get(convId(o));
        if (c == null || !c.canRead(u.id)) return;
        JSONObject r = new JSONObject().put("id", c.id).put("uts", store.uts()).put("message_id", o.optLong("message_id")).put("position", o.optInt("position"));
        if (spotlight) c.spotlightReads.put(u.id, r);
        else c.reads.put(u.id, r.put("count", o.has("count") ? o.optInt("count") : store.activeMessages(c).stream().filter(m -> m.position <= r.getInt("position")).count()));
    }

    void start() { io.start(); }
    void stop() { io.stop(); }

    Set<Long> subscribers(long conv) { return new HashSet<>(subscribed.getOrDefault(conv, Set.of())); }

    /** Pushes a payload (tables at the top level, result_type) to every socket of a user. */
    void toUser(long uid, String event, JSONObject payload) {
        Set<SocketIOClient> cs = byUser.get(uid);
        if (cs == null) return;
        Map<String, Object> m = payload.toMap();
        for (SocketIOClient c : cs) c.sendEvent(event, m);
    }

    int connections(long uid) { synchronized (store) { return byUser.getOrDefault(uid, Set.of()).size(); } }
}
