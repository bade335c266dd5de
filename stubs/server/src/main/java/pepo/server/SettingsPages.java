// Part of the replacement backend server (stand-in for the app's web settings pages, which SettingsWebViewFragment opens at
// the app's setting web.base + "settings/..."): each page is a plain HTML form for the session's user (cookie pepo_session)
// that shows that kind's settings from the state and saves them (a POST of the same form).
package pepo.server;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

class SettingsPages {
    /** The pages the app opens (path after settings/; a channel's page is conversation/<id>): heading, then each switch's name and label. */
    static final Map<String, String[]> PAGES = Map.of(
            "global", new String[]{"All Channels Notification Settings", "messages", "New posts in my channels", "replies", "Replies to my posts",
                    "reactions", "Reactions to my posts", "at_mention", "Mentions of me", "follows", "New followers"},
            "conversation", new String[]{"Push Notification Settings", "messages", "New posts in this channel", "replies", "Replies to my posts in this channel"},
            "message", new String[]{"Message Settings", "message_me", "Anyone may send me secret messages", "previews", "Show a message's text in its notification"},
            "phone-settings", new String[]{"Send me SMS about", "replies", "Replies to my posts", "follows", "New followers", "news", "News from Pepo"},
            "email-settings", new String[]{"Send me Email about", "replies", "Replies to my posts", "follows", "New followers", "digest", "A weekly digest of my channels", "news", "News from Pepo"},
            "feed", new String[]{"Manage Your Feed", "spotlights", "Spotlights of my channels", "suggested", "Posts of channels I may like"});

    static void serve(PepoServer s, HttpExchange ex, String page) throws IOException {
        Store st = s.store;
        String[] parts = page.split("/");
        String[] spec = PAGES.get(parts[0]);
        int status = 200;
        StringBuilder body = new StringBuilder();
        synchronized (st) {
            Store.User u = st.userBySession(PepoServer.cookies(ex).get(Store.COOKIE));
            Store.Conv c = parts[0].equals("conversation") && parts.length == 2 ? st.convs.get(Req.num(parts[1])) : null;
            if (u == null) { status = 401; body.append("<p>Please sign in to the app again.</p>"); }
            else if (spec == null || (parts[0].equals("conversation") ? c == null || !c.canRead(u.id) : parts.length != 1)) { status = 404; body.append("<p>No such settings page.</p>"); }
            else {
                if (ex.getRequestMethod().equals("POST")) {
                    Set<String> form = form(ex);
                    JSONObject on = new JSONObject();
                    for (int i = 1; i < spec.length; i += 2) on.put(spec[i], form.contains(spec[i]) ? 1 : 0);
                    u.settings.put(page, on);
                    if (page.equals("feed")) { // unticked: shown in the feed again
                        u.hiddenConvs.removeIf(id -> !form.contains("c" + id));
                        u.hiddenMsgs.removeIf(id -> !form.contains("m" + id));
                    }
                    u.touch();
                    s.state.save();
                    body.append("<p>Saved.</p>");
                }
                if (page.equals("phone-settings")) body.append("<p>").append(u.phone.isEmpty() ? "No mobile number yet" : "To +" + esc(u.dialing + " " + u.phone)).append("</p>");
                if (page.equals("email-settings")) body.append("<p>").append(u.email.isEmpty() ? "No confirmed email yet" : "To " + esc(u.email)).append("</p>");
                if (c != null) body.append("<p>").append(esc(c.title)).append("</p>");
                body.append("<form method=\"post\">");
                JSONObject on = u.settings.optJSONObject(page) == null ? new JSONObject() : u.settings.getJSONObject(page);
                for (int i = 1; i < spec.length; i += 2) box(body, spec[i], spec[i + 1], on.optInt(spec[i], 1) == 1);
                if (page.equals("feed")) {
                    body.append("<p>Hidden from my feed:").append(u.hiddenConvs.isEmpty() && u.hiddenMsgs.isEmpty() ? " nothing" : "").append("</p>");
                    for (long id : u.hiddenConvs) if (st.convs.containsKey(id)) box(body, "c" + id, "Channel " + st.convs.get(id).title, true);
                    for (long id : u.hiddenMsgs) if (st.msgs.containsKey(id)) box(body, "m" + id, "Post " + st.msgs.get(id).text(), true);
                }
                body.append("<button type=\"submit\">Save</button></form>");
            }
        }
        String title = spec == null ? "Settings" : spec[0];
        byte[] b = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static void box(StringBuilder body, String name, String label, boolean on) {
        body.append("<p><label><input type=\"checkbox\" name=\"").append(name).append("\" value=\"1\"").append(on ? " checked" : "").append("> ")
                .append(esc(label)).append("</label></p>");
    }

    /** The names of the ticked boxes of a posted form (application/x-www-form-urlencoded). */
    private static Set<String> form(HttpExchange ex) throws IOException {
        Set<String> names = new HashSet<>();
        for (String kv : new String(PepoServer.body(ex), StandardCharsets.UTF_8).split("&"))
            if (!kv.isEmpty()) names.add(URLDecoder.decode(kv.split("=", 2)[0], StandardCharsets.UTF_8));
        return names;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
