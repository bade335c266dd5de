/*
 * Turns a space-separated literal of place-category emojis into a list of Emoji objects, each
 * paired with a drawable resource id found by name. getPlaces scans the literal once, deriving a
 * name from each token's code points and keeping the token only if the application package has a
 * drawable by that name. The result is kept in a public static list that serves as the cache and
 * is handed back unchanged on every later call that finds it non-empty.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

public class PlaceEmojis {
    /**
     * Public and mutable: clearing it makes the next getPlaces call rebuild it from the literal,
     * and adding to it before the first call keeps the scan from running at all.
     */
    public static ArrayList<Emoji> places = new ArrayList<>();

    public static ArrayList<Emoji> getPlaces() {
        // The list's size, not a separate flag, marks the cache as built.
        if (places.size() > 0) {
            return places;
        } else {
            String emojiCode = "\uD83D\uDE97 " +
                    "\uD83D\uDE95 " +
                    "\uD83D\uDE99 " +
                    "\uD83D\uDE8C " +
                    "\uD83D\uDE8E " +
                    "\uD83C\uDFCE " +
                    "\uD83D\uDE93 " +
                    "\uD83D\uDE91 " +
                    "\uD83D\uDE92 " +
                    "\uD83D\uDE90 " +
                    "\uD83D\uDE9A " +
                    "\uD83D\uDE9B " +
                    "\uD83D\uDE9C " +
                    "\uD83C\uDFCD" +
                    " " +
                    "\uD83D\uDEB2 " +
                    "\uD83D\uDEA8 " +
                    "\uD83D\uDE94 " +
                    "\uD83D\uDE8D " +
                    "\uD83D\uDE98 " +
                    "\uD83D\uDE96 " +
                    "\uD83D\uDEA1 " +
                    "\uD83D\uDEA0 " +
                    "\uD83D\uDE9F" +
                    " " +
                    "\uD83D\uDE83 " +
                    "\uD83D\uDE8B " +
                    "\uD83D\uDE9D " +
                    "\uD83D\uDE84 " +
                    "\uD83D\uDE85 " +
                    "\uD83D\uDE88 " +
                    "\uD83D\uDE9E" +
                    " " +
                    "\uD83D\uDE82 " +
                    "\uD83D\uDE86 " +
                    "\uD83D\uDE87 " +
                    "\uD83D\uDE8A " +
                    "\uD83D\uDE89 " +
                    "\uD83D\uDE81 " +
                    "\uD83D\uDEE9" +
                    " " +
                    "\u2708\uFE0F " +
                    "\uD83D\uDEEB " +
                    "\uD83D\uDEEC " +
                    "\u26F5\uFE0F " +
                    "\uD83D\uDEE5 " +
                    "\uD83D\uDEA4 " +
                    "\u26F4 " +
                    "\uD83D\uDEF3" +
                    " " +
                    "\uD83D\uDE80 " +
                    "\uD83D\uDEF0 " +
                    "\uD83D\uDCBA" +
                    " " +
                    "\u2693\uFE0F" +
                    " " +
                    "\uD83D\uDEA7" +
                    " " +
                    "\u26FD\uFE0F" +
                    " " +
                    "\uD83D\uDE8F" +
                    " " +
                    "\uD83D\uDEA6" +
                    " " +
                    "\uD83D\uDEA5" +
                    " " +
                    "\uD83C\uDFC1" +
                    " " +
                    "\uD83D\uDEA2 " +
                    "\uD83C\uDFA1 " +
                    "\uD83C\uDFA2 " +
                    "\uD83C\uDFA0" +
                    " " +
                    "\uD83C\uDFD7" +
                    " " +
                    "\uD83C\uDF01" +
                    " " +
                    "\uD83D\uDDFC" +
                    " " +
                    "\uD83C\uDFED" +
                    " " +
                    "\u26F2\uFE0F" +
                    " " +
                    "\uD83C\uDF91" +
                    " " +
                    "\u26F0 " +
                    "\uD83C\uDFD4 " +
                    "\uD83D\uDDFB " +
                    "\uD83C\uDF0B " +
                    "\uD83D\uDDFE" +
                    " " +
                    "\uD83C\uDFD5" +
                    " " +
                    "\u26FA\uFE0F" +
                    " " +
                    "\uD83C\uDFDE" +
                    " " +
                    "\uD83D\uDEE3 " +
                    "\uD83D\uDEE4 " +
                    "\uD83C\uDF05" +
                    " " +
                    "\uD83C\uDF04" +
                    " " +
                    "\uD83C\uDFDC" +
                    " " +
                    "\uD83C\uDFD6 " +
                    "\uD83C\uDFDD " +
                    "\uD83C\uDF07" +
                    " " +
                    "\uD83C\uDF06" +
                    " " +
                    "\uD83C\uDFD9 " +
                    "\uD83C\uDF03" +
                    " " +
                    "\uD83C\uDF09" +
                    " " +
                    "\uD83C\uDF0C" +
                    " " +
                    "\uD83C\uDF20" +
                    " " +
                    "\uD83C\uDF87" +
                    " " +
                    "\uD83C\uDF86" +
                    " " +
                    "\uD83C\uDF08" +
                    " " +
                    "\uD83C\uDFD8" +
                    " " +
                    "\uD83C\uDFF0" +
                    " " +
                    "\uD83C\uDFEF " +
                    "\uD83C\uDFDF " +
                    "\uD83D\uDDFD " +
                    "\uD83C\uDFE0" +
                    " " +
                    "\uD83C\uDFE1" +
                    " " +
                    "\uD83C\uDFDA" +
                    " " +
                    "\uD83C\uDFE2" +
                    " " +
                    "\uD83C\uDFEC" +
                    " " +
                    "\uD83C\uDFE3" +
                    " " +
                    "\uD83C\uDFE4" +
                    " " +
                    "\uD83C\uDFE5" +
                    " " +
                    "\uD83C\uDFE6" +
                    " " +
                    "\uD83C\uDFE8" +
                    " " +
                    "\uD83C\uDFEA" +
                    " " +
                    "\uD83C\uDFEB" +
                    " " +
                    "\uD83C\uDFE9" +
                    " " +
                    "\uD83D\uDC92" +
                    " " +
                    "\uD83C\uDFDB" +
                    " " +
                    "\u26EA\uFE0F" +
                    " " +
                    "\uD83D\uDD4C" +
                    " " +
                    "\uD83D\uDD4D" +
                    " " +
                    "\uD83D\uDD4B" +
                    " " +
                    "\u26E9";
            // With single spaces between all entries and none at the ends, each array element is
            // exactly one emoji token.
            String[] emojis = emojiCode.split(" ");
            // Tokens are handled in literal order, so the list order matches the literal apart
            // from dropped entries.
            for (String emoji : emojis) {
                // The name is rebuilt from scratch for each token.
                String prefix = "emoji";
                int index = 0;
                // index counts chars, not code points, so it moves by one for a BMP character and
                // by two for a surrogate pair.
                while (index < emoji.length()) {
                    int cp = emoji.codePointAt(index);
                    // variation selector and keycap marks are not part of drawable names
                    if (cp == 65039 || cp == 8419) {
                        // This advance must stay before continue, or the loop would repeat on the
                        // same mark forever.
                        index += Character.charCount(cp);
                        continue;
                    }
                    // Underscore-separated lowercase hex keeps the name within the lowercase
                    // letters, digits and underscores allowed in Android resource names.
                    prefix += "_" + Integer.toHexString(cp);
                    index += Character.charCount(cp);
                }
                // Looks up the name under type drawable in the app's own package; getResources and
                // getPackageName are read from AppGlobals.application, which must be non-null by
                // the first call.
                int resId = AppGlobals.application.getResources().getIdentifier(prefix, "drawable", AppGlobals.application.getPackageName());
                // getIdentifier returns 0 for an unknown name, so a token with no matching
                // drawable is left out of the list.
                if (resId > 0) {
                    places.add(new Emoji(emoji, resId));
                }
            }
            // Same list instance as the field.
            return places;
        }
    }

}
