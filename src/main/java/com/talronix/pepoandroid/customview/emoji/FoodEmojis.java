/*
 * Builds, and then reuses, a static list of Emoji objects from a fixed space-separated literal.
 * Each token is mapped to a drawable named from its hex code points and is kept only if that
 * drawable exists. getFoodEmojis returns the same list object on every call once it is non-empty.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

public class FoodEmojis {

    /**
     * Shared and mutable. Clearing it makes the next getFoodEmojis call rebuild it from the
     * literal.
     */
    public static ArrayList<Emoji> foodCache = new ArrayList<>();

    public static ArrayList<Emoji> getFoodEmojis() {

        // An empty cache, including one left empty because nothing resolved, triggers a full
        // rebuild on each call.
        if(foodCache.size() > 0) {
            return foodCache;
        }

        String flags = "\uD83C\uDF4F " +
                "\uD83C\uDF4E " +
                "\uD83C\uDF50 " +
                "\uD83C\uDF4A " +
                "\uD83C\uDF4B " +
                "\uD83C\uDF4C " +
                "\uD83C\uDF49 " +
                "\uD83C\uDF47 " +
                "\uD83C\uDF53 " +
                "\uD83C\uDF48 " +
                "\uD83C\uDF52 " +
                "\uD83C\uDF51 " +
                "\uD83C\uDF4D " +
                "\uD83C\uDF45 " +
                "\uD83C\uDF46 " +
                "\uD83C\uDF36 " +
                "\uD83C\uDF3D " +
                "\uD83C\uDF60 " +
                "\uD83C\uDF6F " +
                "\uD83C\uDF5E " +
                "\uD83E\uDDC0 " +
                "\uD83C\uDF57 " +
                "\uD83C\uDF56 " +
                "\uD83C\uDF64 " +
                "\uD83C\uDF73 " +
                "\uD83C\uDF54 " +
                "\uD83C\uDF5F " +
                "\uD83C\uDF2D " +
                "\uD83C\uDF55 " +
                "\uD83C\uDF5D " +
                "\uD83C\uDF2E " +
                "\uD83C\uDF2F " +
                "\uD83C\uDF5C " +
                "\uD83C\uDF72 " +
                "\uD83C\uDF65 " +
                "\uD83C\uDF63 " +
                "\uD83C\uDF71 " +
                "\uD83C\uDF5B " +
                "\uD83C\uDF59 " +
                "\uD83C\uDF5A " +
                "\uD83C\uDF58 " +
                "\uD83C\uDF62 " +
                "\uD83C\uDF61 " +
                "\uD83C\uDF67 " +
                "\uD83C\uDF68 " +
                "\uD83C\uDF66 " +
                "\uD83C\uDF70 " +
                "\uD83C\uDF82 " +
                "\uD83C\uDF6E " +
                "\uD83C\uDF6C " +
                "\uD83C\uDF6D " +
                "\uD83C\uDF6B " +
                "\uD83C\uDF7F " +
                "\uD83C\uDF69 " +
                "\uD83C\uDF6A " +
                "\uD83C\uDF7A " +
                "\uD83C\uDF7B " +
                "\uD83C\uDF77 " +
                "\uD83C\uDF78 " +
                "\uD83C\uDF79 " +
                "\uD83C\uDF7E " +
                "\uD83C\uDF76 " +
                "\uD83C\uDF75 " +
                "\u2615\uFE0F " +
                "\uD83C\uDF7C " +
                "\uD83C\uDF74 " +
                "\uD83C\uDF7D";

        for(String s : flags.split(" ")) {

            String name = "emoji";
            int i = 0;
            while (i < s.length()) {
                int cp = s.codePointAt(i);
                // Drawable names leave out variation selectors and keycap marks
                if (cp == 0xFE0F || cp == 0x20E3) {
                    i += Character.charCount(cp);
                    continue;
                }
                name += "_" + Integer.toHexString(cp);
                i += Character.charCount(cp);
            }
            // Returns 0 when no drawable has this name. AppGlobals.application must already be
            // set.
            int id = AppGlobals.application.getResources().getIdentifier(name, "drawable", AppGlobals.application.getPackageName());
            if(id > 0) {
                foodCache.add(new Emoji(s, id));
            }

        }

        // Returns the shared cache instance, so callers see one another's changes.
        return foodCache;
    }
}
