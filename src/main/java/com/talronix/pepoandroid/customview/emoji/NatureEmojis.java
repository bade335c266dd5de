/*
 * Turns a fixed list of space-separated emoji strings into Emoji objects tied to drawable
 * resources, and caches the result statically. getNatureEmojis either returns the cache when it is
 * non-empty or walks each token's code points to form a name like "emoji_<hex>". It resolves that
 * name with the app's Resources and keeps only tokens with a matching drawable. The same list
 * object is returned on every later call and is shared by all callers.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

public class NatureEmojis {

    /**
     * Public static state that is both cache and result. An empty list means getNatureEmojis has
     * not yet produced any entry.
     */
    public static ArrayList<Emoji> natureCache = new ArrayList<>();

    /**
     * The result holds tokens in literal order, minus any without a drawable. The first call needs
     * AppGlobals.application to be non-null.
     */
    public static ArrayList<Emoji> getNatureEmojis() {

        // If nothing resolved on an earlier call, the list is still empty and the scan runs again.
        if(natureCache.size() > 0) {
            return natureCache;
        }

        String flags = "\uD83D\uDC36 " +
                "\uD83D\uDC31 " +
                "\uD83D\uDC2D " +
                "\uD83D\uDC39 " +
                "\uD83D\uDC30 " +
                "\uD83D\uDC3B " +
                "\uD83D\uDC3C " +
                "\uD83D\uDC28 " +
                "\uD83D\uDC2F " +
                "\uD83E\uDD81 " +
                "\uD83D\uDC2E " +
                "\uD83D\uDC37 " +
                "\uD83D\uDC3D " +
                "\uD83D\uDC38 " +
                "\uD83D\uDC19 " +
                "\uD83D\uDC35 " +
                "\uD83D\uDE48 " +
                "\uD83D\uDE49 " +
                "\uD83D\uDE4A " +
                "\uD83D\uDC12 " +
                "\uD83D\uDC14 " +
                "\uD83D\uDC27 " +
                "\uD83D\uDC26 " +
                "\uD83D\uDC24 " +
                "\uD83D\uDC23 " +
                "\uD83D\uDC25 " +
                "\uD83D\uDC3A " +
                "\uD83D\uDC17 " +
                "\uD83D\uDC34 " +
                "\uD83E\uDD84 " +
                "\uD83D\uDC1D " +
                "\uD83D\uDC1B " +
                "\uD83D\uDC0C " +
                "\uD83D\uDC1E " +
                "\uD83D\uDC1C " +
                "\uD83D\uDD77 " +
                "\uD83E\uDD82 " +
                "\uD83E\uDD80 " +
                "\uD83D\uDC0D " +
                "\uD83D\uDC22 " +
                "\uD83D\uDC20 " +
                "\uD83D\uDC1F " +
                "\uD83D\uDC21 " +
                "\uD83D\uDC2C " +
                "\uD83D\uDC33 " +
                "\uD83D\uDC0B " +
                "\uD83D\uDC0A " +
                "\uD83D\uDC06 " +
                "\uD83D\uDC05 " +
                "\uD83D\uDC03 " +
                "\uD83D\uDC02 " +
                "\uD83D\uDC04 " +
                "\uD83D\uDC2A " +
                "\uD83D\uDC2B " +
                "\uD83D\uDC18 " +
                "\uD83D\uDC10 " +
                "\uD83D\uDC0F " +
                "\uD83D\uDC11 " +
                "\uD83D\uDC0E " +
                "\uD83D\uDC16 " +
                "\uD83D\uDC00 " +
                "\uD83D\uDC01 " +
                "\uD83D\uDC13 " +
                "\uD83E\uDD83 " +
                "\uD83D\uDD4A " +
                "\uD83D\uDC15 " +
                "\uD83D\uDC29 " +
                "\uD83D\uDC08 " +
                "\uD83D\uDC07 " +
                "\uD83D\uDC3F " +
                "\uD83D\uDC3E " +
                "\uD83D\uDC09 " +
                "\uD83D\uDC32 " +
                "\uD83C\uDF35 " +
                "\uD83C\uDF84 " +
                "\uD83C\uDF32 " +
                "\uD83C\uDF33 " +
                "\uD83C\uDF34 " +
                "\uD83C\uDF31 " +
                "\uD83C\uDF3F " +
                "\u2618 " +
                "\uD83C\uDF40 " +
                "\uD83C\uDF8D " +
                "\uD83C\uDF8B " +
                "\uD83C\uDF43 " +
                "\uD83C\uDF42 " +
                "\uD83C\uDF41 " +
                "\uD83C\uDF3E " +
                "\uD83C\uDF3A " +
                "\uD83C\uDF3B " +
                "\uD83C\uDF39 " +
                "\uD83C\uDF37 " +
                "\uD83C\uDF3C " +
                "\uD83C\uDF38 " +
                "\uD83D\uDC90 " +
                "\uD83C\uDF44 " +
                "\uD83C\uDF30 " +
                "\uD83C\uDF83 " +
                "\uD83D\uDC1A " +
                "\uD83D\uDD78 " +
                "\uD83C\uDF0E " +
                "\uD83C\uDF0D " +
                "\uD83C\uDF0F " +
                "\uD83C\uDF15 " +
                "\uD83C\uDF16 " +
                "\uD83C\uDF17 " +
                "\uD83C\uDF18 " +
                "\uD83C\uDF11 " +
                "\uD83C\uDF12 " +
                "\uD83C\uDF13 " +
                "\uD83C\uDF14 " +
                "\uD83C\uDF1A " +
                "\uD83C\uDF1D " +
                "\uD83C\uDF1B " +
                "\uD83C\uDF1C " +
                "\uD83C\uDF1E " +
                "\uD83C\uDF19 " +
                "\u2B50\uFE0F " +
                "\uD83C\uDF1F " +
                "\uD83D\uDCAB " +
                "\u2728 " +
                "\u2604 " +
                "\u2600\uFE0F " +
                "\uD83C\uDF24 " +
                "\u26C5\uFE0F " +
                "\uD83C\uDF25 " +
                "\uD83C\uDF26 " +
                "\u2601\uFE0F " +
                "\uD83C\uDF27 " +
                "\u26C8 " +
                "\uD83C\uDF29 " +
                "\u26A1\uFE0F " +
                "\uD83D\uDD25 " +
                "\uD83D\uDCA5 " +
                "\u2744\uFE0F " +
                "\uD83C\uDF28 " +
                "\u2603\uFE0F " +
                "\u26C4\uFE0F " +
                "\uD83C\uDF2C " +
                "\uD83D\uDCA8 " +
                "\uD83C\uDF2A " +
                "\uD83C\uDF2B " +
                "\u2602\uFE0F " +
                "\u2614\uFE0F " +
                "\uD83D\uDCA7 " +
                "\uD83D\uDCA6 " +
                "\uD83C\uDF0A";

        // Each split piece is handled on its own, and the order of the pieces decides the cache
        // order.
        for(String s : flags.split(" ")) {

            String name = "emoji";
            int i = 0;
            // i moves in UTF-16 chars: one step for a basic-plane code point and two for a
            // surrogate pair.
            while (i < s.length()) {
                int cp = s.codePointAt(i);
                // Drawable names leave out variation selectors and keycap marks
                if (cp == 0xFE0F || cp == 0x20E3) {
                    // The skip still moves i past the code point, which keeps the loop finite.
                    i += Character.charCount(cp);
                    continue;
                }
                // Hex is lowercase with no padding, which is the form the drawable names must
                // match.
                name += "_" + Integer.toHexString(cp);
                i += Character.charCount(cp);
            }
            // getIdentifier returns 0 for a name with no drawable in the app package.
            int id = AppGlobals.application.getResources().getIdentifier(name, "drawable", AppGlobals.application.getPackageName());
            // Only positive ids are real resources, so unresolved tokens never enter the cache.
            if(id > 0) {
                // Stores the unstripped token as the emoji text, next to the id found from the
                // stripped name.
                natureCache.add(new Emoji(s, id));
            }

        }

        // Returns the cache object itself, shared with every other caller.
        return natureCache;
    }
}
