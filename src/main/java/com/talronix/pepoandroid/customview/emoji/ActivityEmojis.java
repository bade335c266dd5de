/*
 * Builds, once per process, the list of activity-category emojis that have a bundled drawable, and
 * caches it in a shared static list. The first call splits a space-separated literal into tokens,
 * turns each token's code points into a drawable name, looks that name up through the
 * application's resources, and keeps only the tokens that resolve. Later calls return the same
 * cached list object as long as it is non-empty.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

public class ActivityEmojis {
    /**
     * Shared cache filled by getActivities and returned by reference, so any change a caller makes
     * to the returned list is seen by every later caller.
     */
    public static ArrayList<Emoji> activities = new ArrayList<>();

    public static ArrayList<Emoji> getActivities() {
        // Emptiness is the only cache test: if no token resolves to a drawable, the list stays
        // empty and each later call repeats the whole scan.
        if (activities.size() > 0) {
            return activities;
        } else {
            // Entries are separated by single spaces; the pieces that are just " " join to the
            // same string as an inline space, so they add no empty tokens.
            String emojiCode = "\u26BD\uFE0F " +
                    "\uD83C\uDFC0 " +
                    "\uD83C\uDFC8 " +
                    "\u26BE\uFE0F " +
                    "\uD83C\uDFBE " +
                    "\uD83C\uDFD0 " +
                    "\uD83C\uDFC9 " +
                    "\uD83C\uDFB1 " +
                    "\u26F3\uFE0F " +
                    "\uD83C\uDFCC " +
                    "\uD83C\uDFD3 " +
                    "\uD83C\uDFF8 " +
                    "\uD83C\uDFD2 " +
                    "\uD83C\uDFD1 " +
                    "\uD83C\uDFCF " +
                    "\uD83C\uDFBF " +
                    "\u26F7 " +
                    "\uD83C\uDFC2 " +
                    "\u26F8 " +
                    "\uD83C\uDFF9 " +
                    "\uD83C\uDFA3" +
                    " " +
                    "\uD83D\uDEA3 " +
                    "\uD83C\uDFCA" +
                    " " +
                    "\uD83C\uDFC4 " +
                    "\uD83D\uDEC0 " +
                    "\u26F9" +
                    " " +
                    "\uD83C\uDFCB" +
                    " " +
                    "\uD83D\uDEB4" +
                    " " +
                    "\uD83D\uDEB5" +
                    " " +
                    "\uD83C\uDFC7" +
                    " " +
                    "\uD83D\uDD74" +
                    " " +
                    "\uD83C\uDFC6" +
                    " " +
                    "\uD83C\uDFBD" +
                    " " +
                    "\uD83C\uDFC5" +
                    " " +
                    "\uD83C\uDF96" +
                    " " +
                    "\uD83C\uDF97" +
                    " " +
                    "\uD83C\uDFF5" +
                    " " +
                    "\uD83C\uDFAB" +
                    " " +
                    "\uD83C\uDF9F" +
                    " " +
                    "\uD83C\uDFAD" +
                    " " +
                    "\uD83C\uDFA8" +
                    " " +
                    "\uD83C\uDFAA" +
                    " " +
                    "\uD83C\uDFA4" +
                    " " +
                    "\uD83C\uDFA7" +
                    " " +
                    "\uD83C\uDFBC" +
                    " " +
                    "\uD83C\uDFB9" +
                    " " +
                    "\uD83C\uDFB7" +
                    " " +
                    "\uD83C\uDFBA" +
                    " " +
                    "\uD83C\uDFB8" +
                    " " +
                    "\uD83C\uDFBB" +
                    " " +
                    "\uD83C\uDFAC" +
                    " " +
                    "\uD83C\uDFAE" +
                    " " +
                    "\uD83D\uDC7E" +
                    " " +
                    "\uD83C\uDFAF" +
                    " " +
                    "\uD83C\uDFB2" +
                    " " +
                    "\uD83C\uDFB0" +
                    " " +
                    "\uD83C\uDFB3";
            String[] emojis = emojiCode.split(" ");
            for (String emoji : emojis) {
                String prefix = "emoji";
                int index = 0;
                while (index < emoji.length()) {
                    int cp = emoji.codePointAt(index);
                    // variation selector and keycap marks are not part of drawable names
                    if (cp == 65039 || cp == 8419) {
                        index += Character.charCount(cp);
                        continue;
                    }
                    prefix += "_" + Integer.toHexString(cp);
                    index += Character.charCount(cp);
                }
                // getIdentifier returns 0 when no drawable has that name, and this call needs
                // AppGlobals.application to be set before the first use.
                int resId = AppGlobals.application.getResources().getIdentifier(prefix, "drawable", AppGlobals.application.getPackageName());
                if (resId > 0) {
                    // The Emoji keeps the full token, selector included, while only the lookup
                    // name drops it.
                    activities.add(new Emoji(emoji, resId));
                }
            }
            return activities;
        }
    }

}
