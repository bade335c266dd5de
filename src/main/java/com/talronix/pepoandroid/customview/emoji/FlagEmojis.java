/*
 * Builds a list of Emoji objects from a fixed literal of space-separated emoji strings, pairing
 * each string with the drawable resource whose name comes from its code points. getFlagEmojis is
 * the only entry point. On a call that finds the cache empty, it splits the literal and turns each
 * token into a name of the form "emoji_<hex>_<hex>". It asks the application's resources for a
 * drawable with that name and appends only the tokens that resolve. Later calls return that same
 * static list, so every caller shares one instance.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

/**
 * Both members are static, so the class carries one cache per class loader, which in practice
 * means one per app process.
 */
public class FlagEmojis {

    /**
     * Doubles as the return value of getFlagEmojis. A caller that clears it forces a full rebuild
     * on the next call, and anything a caller adds shows up for every later caller. getFlagEmojis
     * reads an empty list as "not built yet".
     */
    public static ArrayList<Emoji> flagCache = new ArrayList<>();

    /**
     * Returns the tokens in literal order, each with a drawable id. Tokens without a matching
     * drawable are dropped, so the result can be shorter than the token count.
     * AppGlobals.application must be set before the first call, because it is dereferenced for
     * both the resources and the package name.
     */
    public static ArrayList<Emoji> getFlagEmojis() {

        // Emptiness is the only built-or-not signal. If no token resolves to a drawable, the list
        // stays empty and every call repeats the whole scan and every lookup.
        if(flagCache.size() > 0) {
            return flagCache;
        }

        // Each token between single spaces is one emoji, and a token can span several UTF-16
        // chars. The last token has no trailing space, so split yields no trailing empty entry. To
        // add an emoji, append a space-separated token here and ship a drawable named after its
        // code points; without that drawable the token is silently left out.
        String flags = "\uD83C\uDDE6\uD83C\uDDEB " +
                "\uD83C\uDDE6\uD83C\uDDFD " +
                "\uD83C\uDDE6\uD83C\uDDF1 " +
                "\uD83C\uDDE9\uD83C\uDDFF " +
                "\uD83C\uDDE6\uD83C\uDDF8 " +
                "\uD83C\uDDE6\uD83C\uDDE9 " +
                "\uD83C\uDDE6\uD83C\uDDF4 " +
                "\uD83C\uDDE6\uD83C\uDDEE " +
                "\uD83C\uDDE6\uD83C\uDDF6 " +
                "\uD83C\uDDE6\uD83C\uDDEC " +
                "\uD83C\uDDE6\uD83C\uDDF7 " +
                "\uD83C\uDDE6\uD83C\uDDF2 " +
                "\uD83C\uDDE6\uD83C\uDDFC " +
                "\uD83C\uDDE6\uD83C\uDDFA " +
                "\uD83C\uDDE6\uD83C\uDDF9 " +
                "\uD83C\uDDE6\uD83C\uDDFF " +
                "\uD83C\uDDE7\uD83C\uDDF8 " +
                "\uD83C\uDDE7\uD83C\uDDED " +
                "\uD83C\uDDE7\uD83C\uDDE9 " +
                "\uD83C\uDDE7\uD83C\uDDE7 " +
                "\uD83C\uDDE7\uD83C\uDDFE " +
                "\uD83C\uDDE7\uD83C\uDDEA " +
                "\uD83C\uDDE7\uD83C\uDDFF " +
                "\uD83C\uDDE7\uD83C\uDDEF " +
                "\uD83C\uDDE7\uD83C\uDDF2 " +
                "\uD83C\uDDE7\uD83C\uDDF9 " +
                "\uD83C\uDDE7\uD83C\uDDF4 " +
                "\uD83C\uDDE7\uD83C\uDDF6 " +
                "\uD83C\uDDE7\uD83C\uDDE6 " +
                "\uD83C\uDDE7\uD83C\uDDFC " +
                "\uD83C\uDDE7\uD83C\uDDF7 " +
                "\uD83C\uDDEE\uD83C\uDDF4 " +
                "\uD83C\uDDFB\uD83C\uDDEC " +
                "\uD83C\uDDE7\uD83C\uDDF3 " +
                "\uD83C\uDDE7\uD83C\uDDEC " +
                "\uD83C\uDDE7\uD83C\uDDEB " +
                "\uD83C\uDDE7\uD83C\uDDEE " +
                "\uD83C\uDDE8\uD83C\uDDFB " +
                "\uD83C\uDDF0\uD83C\uDDED " +
                "\uD83C\uDDE8\uD83C\uDDF2 " +
                "\uD83C\uDDE8\uD83C\uDDE6 " +
                "\uD83C\uDDEE\uD83C\uDDE8 " +
                "\uD83C\uDDF0\uD83C\uDDFE " +
                "\uD83C\uDDE8\uD83C\uDDEB " +
                "\uD83C\uDDF9\uD83C\uDDE9 " +
                "\uD83C\uDDE8\uD83C\uDDF1 " +
                "\uD83C\uDDE8\uD83C\uDDF3 " +
                "\uD83C\uDDE8\uD83C\uDDFD " +
                "\uD83C\uDDE8\uD83C\uDDE8 " +
                "\uD83C\uDDE8\uD83C\uDDF4 " +
                "\uD83C\uDDF0\uD83C\uDDF2 " +
                "\uD83C\uDDE8\uD83C\uDDEC " +
                "\uD83C\uDDE8\uD83C\uDDE9 " +
                "\uD83C\uDDE8\uD83C\uDDF0 " +
                "\uD83C\uDDE8\uD83C\uDDF7 " +
                "\uD83C\uDDED\uD83C\uDDF7 " +
                "\uD83C\uDDE8\uD83C\uDDFA " +
                "\uD83C\uDDE8\uD83C\uDDFC " +
                "\uD83C\uDDE8\uD83C\uDDFE " +
                "\uD83C\uDDE8\uD83C\uDDFF " +
                "\uD83C\uDDE9\uD83C\uDDF0 " +
                "\uD83C\uDDE9\uD83C\uDDEF " +
                "\uD83C\uDDE9\uD83C\uDDF2 " +
                "\uD83C\uDDE9\uD83C\uDDF4 " +
                "\uD83C\uDDEA\uD83C\uDDE8 " +
                "\uD83C\uDDEA\uD83C\uDDEC " +
                "\uD83C\uDDF8\uD83C\uDDFB " +
                "\uD83C\uDDEC\uD83C\uDDF6 " +
                "\uD83C\uDDEA\uD83C\uDDF7 " +
                "\uD83C\uDDEA\uD83C\uDDEA " +
                "\uD83C\uDDEA\uD83C\uDDF9 " +
                "\uD83C\uDDEA\uD83C\uDDFA " +
                "\uD83C\uDDEB\uD83C\uDDF0 " +
                "\uD83C\uDDEB\uD83C\uDDF4 " +
                "\uD83C\uDDEB\uD83C\uDDEF " +
                "\uD83C\uDDEB\uD83C\uDDEE " +
                "\uD83C\uDDEB\uD83C\uDDF7 " +
                "\uD83C\uDDEC\uD83C\uDDEB " +
                "\uD83C\uDDF5\uD83C\uDDEB " +
                "\uD83C\uDDF9\uD83C\uDDEB " +
                "\uD83C\uDDEC\uD83C\uDDE6 " +
                "\uD83C\uDDEC\uD83C\uDDF2 " +
                "\uD83C\uDDEC\uD83C\uDDEA " +
                "\uD83C\uDDE9\uD83C\uDDEA " +
                "\uD83C\uDDEC\uD83C\uDDED " +
                "\uD83C\uDDEC\uD83C\uDDEE " +
                "\uD83C\uDDEC\uD83C\uDDF7 " +
                "\uD83C\uDDEC\uD83C\uDDF1 " +
                "\uD83C\uDDEC\uD83C\uDDE9 " +
                "\uD83C\uDDEC\uD83C\uDDF5 " +
                "\uD83C\uDDEC\uD83C\uDDFA " +
                "\uD83C\uDDEC\uD83C\uDDF9 " +
                "\uD83C\uDDEC\uD83C\uDDEC " +
                "\uD83C\uDDEC\uD83C\uDDF3 " +
                "\uD83C\uDDEC\uD83C\uDDFC " +
                "\uD83C\uDDEC\uD83C\uDDFE " +
                "\uD83C\uDDED\uD83C\uDDF9 " +
                "\uD83C\uDDED\uD83C\uDDF3 " +
                "\uD83C\uDDED\uD83C\uDDF0 " +
                "\uD83C\uDDED\uD83C\uDDFA " +
                "\uD83C\uDDEE\uD83C\uDDF8 " +
                "\uD83C\uDDEE\uD83C\uDDF3 " +
                "\uD83C\uDDEE\uD83C\uDDE9 " +
                "\uD83C\uDDEE\uD83C\uDDF7 " +
                "\uD83C\uDDEE\uD83C\uDDF6 " +
                "\uD83C\uDDEE\uD83C\uDDEA " +
                "\uD83C\uDDEE\uD83C\uDDF2 " +
                "\uD83C\uDDEE\uD83C\uDDF1 " +
                "\uD83C\uDDEE\uD83C\uDDF9 " +
                "\uD83C\uDDE8\uD83C\uDDEE " +
                "\uD83C\uDDEF\uD83C\uDDF2 " +
                "\uD83C\uDDEF\uD83C\uDDF5 " +
                "\uD83C\uDDEF\uD83C\uDDEA " +
                "\uD83C\uDDEF\uD83C\uDDF4 " +
                "\uD83C\uDDF0\uD83C\uDDFF " +
                "\uD83C\uDDF0\uD83C\uDDEA " +
                "\uD83C\uDDF0\uD83C\uDDEE " +
                "\uD83C\uDDFD\uD83C\uDDF0 " +
                "\uD83C\uDDF0\uD83C\uDDFC " +
                "\uD83C\uDDF0\uD83C\uDDEC " +
                "\uD83C\uDDF1\uD83C\uDDE6 " +
                "\uD83C\uDDF1\uD83C\uDDFB " +
                "\uD83C\uDDF1\uD83C\uDDE7 " +
                "\uD83C\uDDF1\uD83C\uDDF8 " +
                "\uD83C\uDDF1\uD83C\uDDF7 " +
                "\uD83C\uDDF1\uD83C\uDDFE " +
                "\uD83C\uDDF1\uD83C\uDDEE " +
                "\uD83C\uDDF1\uD83C\uDDF9 " +
                "\uD83C\uDDF1\uD83C\uDDFA " +
                "\uD83C\uDDF2\uD83C\uDDF4 " +
                "\uD83C\uDDF2\uD83C\uDDF0 " +
                "\uD83C\uDDF2\uD83C\uDDEC " +
                "\uD83C\uDDF2\uD83C\uDDFC " +
                "\uD83C\uDDF2\uD83C\uDDFE " +
                "\uD83C\uDDF2\uD83C\uDDFB " +
                "\uD83C\uDDF2\uD83C\uDDF1 " +
                "\uD83C\uDDF2\uD83C\uDDF9 " +
                "\uD83C\uDDF2\uD83C\uDDED " +
                "\uD83C\uDDF2\uD83C\uDDF6 " +
                "\uD83C\uDDF2\uD83C\uDDF7 " +
                "\uD83C\uDDF2\uD83C\uDDFA " +
                "\uD83C\uDDFE\uD83C\uDDF9 " +
                "\uD83C\uDDF2\uD83C\uDDFD " +
                "\uD83C\uDDEB\uD83C\uDDF2 " +
                "\uD83C\uDDF2\uD83C\uDDE9 " +
                "\uD83C\uDDF2\uD83C\uDDE8 " +
                "\uD83C\uDDF2\uD83C\uDDF3 " +
                "\uD83C\uDDF2\uD83C\uDDEA " +
                "\uD83C\uDDF2\uD83C\uDDF8 " +
                "\uD83C\uDDF2\uD83C\uDDE6 " +
                "\uD83C\uDDF2\uD83C\uDDFF " +
                "\uD83C\uDDF2\uD83C\uDDF2 " +
                "\uD83C\uDDF3\uD83C\uDDE6 " +
                "\uD83C\uDDF3\uD83C\uDDF7 " +
                "\uD83C\uDDF3\uD83C\uDDF5 " +
                "\uD83C\uDDF3\uD83C\uDDF1 " +
                "\uD83C\uDDF3\uD83C\uDDE8 " +
                "\uD83C\uDDF3\uD83C\uDDFF " +
                "\uD83C\uDDF3\uD83C\uDDEE " +
                "\uD83C\uDDF3\uD83C\uDDEA " +
                "\uD83C\uDDF3\uD83C\uDDEC " +
                "\uD83C\uDDF3\uD83C\uDDFA " +
                "\uD83C\uDDF3\uD83C\uDDEB " +
                "\uD83C\uDDF2\uD83C\uDDF5 " +
                "\uD83C\uDDF0\uD83C\uDDF5 " +
                "\uD83C\uDDF3\uD83C\uDDF4 " +
                "\uD83C\uDDF4\uD83C\uDDF2 " +
                "\uD83C\uDDF5\uD83C\uDDF0 " +
                "\uD83C\uDDF5\uD83C\uDDFC " +
                "\uD83C\uDDF5\uD83C\uDDF8 " +
                "\uD83C\uDDF5\uD83C\uDDE6 " +
                "\uD83C\uDDF5\uD83C\uDDEC " +
                "\uD83C\uDDF5\uD83C\uDDFE " +
                "\uD83C\uDDF5\uD83C\uDDEA " +
                "\uD83C\uDDF5\uD83C\uDDED " +
                "\uD83C\uDDF5\uD83C\uDDF3 " +
                "\uD83C\uDDF5\uD83C\uDDF1 " +
                "\uD83C\uDDF5\uD83C\uDDF9 " +
                "\uD83C\uDDF5\uD83C\uDDF7 " +
                "\uD83C\uDDF6\uD83C\uDDE6 " +
                "\uD83C\uDDF7\uD83C\uDDEA " +
                "\uD83C\uDDF7\uD83C\uDDF4 " +
                "\uD83C\uDDF7\uD83C\uDDFA " +
                "\uD83C\uDDF7\uD83C\uDDFC " +
                "\uD83C\uDDE7\uD83C\uDDF1 " +
                "\uD83C\uDDF8\uD83C\uDDED " +
                "\uD83C\uDDF0\uD83C\uDDF3 " +
                "\uD83C\uDDF1\uD83C\uDDE8 " +
                "\uD83C\uDDF5\uD83C\uDDF2 " +
                "\uD83C\uDDFB\uD83C\uDDE8 " +
                "\uD83C\uDDFC\uD83C\uDDF8 " +
                "\uD83C\uDDF8\uD83C\uDDF2 " +
                "\uD83C\uDDF8\uD83C\uDDF9 " +
                "\uD83C\uDDF8\uD83C\uDDE6 " +
                "\uD83C\uDDF8\uD83C\uDDF3 " +
                "\uD83C\uDDF7\uD83C\uDDF8 " +
                "\uD83C\uDDF8\uD83C\uDDE8 " +
                "\uD83C\uDDF8\uD83C\uDDF1 " +
                "\uD83C\uDDF8\uD83C\uDDEC " +
                "\uD83C\uDDF8\uD83C\uDDFD " +
                "\uD83C\uDDF8\uD83C\uDDF0 " +
                "\uD83C\uDDF8\uD83C\uDDEE " +
                "\uD83C\uDDF8\uD83C\uDDE7 " +
                "\uD83C\uDDF8\uD83C\uDDF4 " +
                "\uD83C\uDDFF\uD83C\uDDE6 " +
                "\uD83C\uDDEC\uD83C\uDDF8 " +
                "\uD83C\uDDF0\uD83C\uDDF7 " +
                "\uD83C\uDDF8\uD83C\uDDF8 " +
                "\uD83C\uDDEA\uD83C\uDDF8 " +
                "\uD83C\uDDF1\uD83C\uDDF0 " +
                "\uD83C\uDDF8\uD83C\uDDE9 " +
                "\uD83C\uDDF8\uD83C\uDDF7 " +
                "\uD83C\uDDF8\uD83C\uDDFF " +
                "\uD83C\uDDF8\uD83C\uDDEA " +
                "\uD83C\uDDE8\uD83C\uDDED " +
                "\uD83C\uDDF8\uD83C\uDDFE " +
                "\uD83C\uDDF9\uD83C\uDDFC " +
                "\uD83C\uDDF9\uD83C\uDDEF " +
                "\uD83C\uDDF9\uD83C\uDDFF " +
                "\uD83C\uDDF9\uD83C\uDDED " +
                "\uD83C\uDDF9\uD83C\uDDF1 " +
                "\uD83C\uDDF9\uD83C\uDDEC " +
                "\uD83C\uDDF9\uD83C\uDDF0 " +
                "\uD83C\uDDF9\uD83C\uDDF4 " +
                "\uD83C\uDDF9\uD83C\uDDF9 " +
                "\uD83C\uDDF9\uD83C\uDDF3 " +
                "\uD83C\uDDF9\uD83C\uDDF7 " +
                "\uD83C\uDDF9\uD83C\uDDF2 " +
                "\uD83C\uDDF9\uD83C\uDDE8 " +
                "\uD83C\uDDF9\uD83C\uDDFB " +
                "\uD83C\uDDFA\uD83C\uDDEC " +
                "\uD83C\uDDFA\uD83C\uDDE6 " +
                "\uD83C\uDDE6\uD83C\uDDEA " +
                "\uD83C\uDDEC\uD83C\uDDE7 " +
                "\uD83C\uDDFA\uD83C\uDDF8 " +
                "\uD83C\uDDFB\uD83C\uDDEE " +
                "\uD83C\uDDFA\uD83C\uDDFE " +
                "\uD83C\uDDFA\uD83C\uDDFF " +
                "\uD83C\uDDFB\uD83C\uDDFA " +
                "\uD83C\uDDFB\uD83C\uDDE6 " +
                "\uD83C\uDDFB\uD83C\uDDEA " +
                "\uD83C\uDDFB\uD83C\uDDF3 " +
                "\uD83C\uDDFC\uD83C\uDDEB " +
                "\uD83C\uDDEA\uD83C\uDDED " +
                "\uD83C\uDDFE\uD83C\uDDEA " +
                "\uD83C\uDDFF\uD83C\uDDF2 " +
                "\uD83C\uDDFF\uD83C\uDDFC";

        // split takes " " as a one-space regex, and the order of the resulting array sets the
        // order of the cache. Two adjacent spaces inside the literal would produce an empty token
        // whose lookup name is just "emoji".
        for(String s : flags.split(" ")) {

            // The name starts as this prefix and gains "_" plus hex for each kept code point. For
            // example, code points 0x2615 then 0xFE0F give "emoji_2615", because the second one is
            // skipped below.
            String name = "emoji";
            // i counts UTF-16 chars, not code points. It grows by 1 or 2 per step, so it always
            // lands on the start of a code point.
            int i = 0;
            // An empty token skips this loop entirely and leaves the bare prefix as the name.
            while (i < s.length()) {
                // codePointAt joins a high/low surrogate pair starting at i into one int. A lone
                // surrogate comes back as its own char value and is treated as a one-char code
                // point.
                int cp = s.codePointAt(i);
                // Drawable names leave out variation selectors and keycap marks
                if (cp == 0xFE0F || cp == 0x20E3) {
                    // Skipped code points must still advance i; otherwise the loop would read the
                    // same index forever.
                    i += Character.charCount(cp);
                    continue;
                }
                // Integer.toHexString gives lowercase hex with no "0x" and no leading zeros, so
                // drawable file names must use exactly that form to be found.
                name += "_" + Integer.toHexString(cp);
                // charCount is 2 for code points above 0xFFFF and 1 otherwise, which matches the
                // number of chars codePointAt consumed at i.
                i += Character.charCount(cp);
            }
            // getIdentifier resolves the name at runtime against the app's own package and returns
            // 0 when no drawable has that name.
            int id = AppGlobals.application.getResources().getIdentifier(name, "drawable", AppGlobals.application.getPackageName());
            // Found resource ids are positive, so this check drops every unresolved token rather
            // than storing an id of 0.
            if(id > 0) {
                // The Emoji keeps the original token, including any skipped code points. Only the
                // lookup name leaves them out.
                flagCache.add(new Emoji(s, id));
            }

        }

        // Hands back the shared cache object itself, not a copy.
        return flagCache;
    }
}
