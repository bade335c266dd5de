/*
 * Produces the object-category emoji list: a space-separated literal is split into tokens, each
 * token's code points become a drawable name, and tokens whose drawable exists are wrapped as
 * Emoji objects in a static list. The list doubles as a cache, so only a call that finds it empty
 * does the scan, and every caller receives that one list instance.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

public class ObjectEmojis {
    /**
     * Starts empty and is appended to only by getObjects, in the literal's order with unresolved
     * entries left out.
     */
    public static ArrayList<Emoji> objects = new ArrayList<>();

    public static ArrayList<Emoji> getObjects() {
        if (objects.size() > 0) {
            return objects;
        } else {
            String emojiCode = "\u231A\uFE0F \uD83D\uDCF1 \uD83D\uDCF2 \uD83D\uDCBB \u2328 \uD83D\uDDA5 \uD83D\uDDA8 " +
                    "\uD83D\uDDB1 \uD83D\uDDB2 \uD83D\uDD79 \uD83D\uDDDC \uD83D\uDCBD \uD83D\uDCBE \uD83D\uDCBF " +
                    "\uD83D\uDCC0 \uD83D\uDCFC \uD83D\uDCF7 \uD83D\uDCF8 \uD83D\uDCF9 \uD83C\uDFA5 " +
                    "\uD83D\uDCFD \uD83C\uDF9E \uD83D\uDCDE \u260E\uFE0F \uD83D\uDCDF \uD83D\uDCE0 \uD83D\uDCFA " +
                    "\uD83D\uDCFB \uD83C\uDF99 \uD83C\uDF9A \uD83C\uDF9B \u23F1 \u23F2 \u23F0 " +
                    "\uD83D\uDD70 \u23F3 \u231B\uFE0F \uD83D\uDCE1 \uD83D\uDD0B \uD83D\uDD0C \uD83D\uDCA1 " +
                    "\uD83D\uDD26 \uD83D\uDD6F \uD83D\uDDD1 \uD83D\uDEE2 \uD83D\uDCB8 \uD83D\uDCB5 \uD83D\uDCB4 " +
                    "\uD83D\uDCB6 \uD83D\uDCB7 \uD83D\uDCB0 \uD83D\uDCB3 \uD83D\uDC8E \u2696 " +
                    "\uD83D\uDD27 \uD83D\uDD28 \u2692 \uD83D\uDEE0 \u26CF \uD83D\uDD29 " +
                    "\u2699 \u26D3 \uD83D\uDD2B \uD83D\uDCA3 \uD83D\uDD2A \uD83D\uDDE1 " +
                    "\u2694 \uD83D\uDEE1 \uD83D\uDEAC  \u2620 \u26B0 " +
                    "\u26B1 \uD83C\uDFFA \uD83D\uDD2E \uD83D\uDCFF \uD83D\uDC88 " +
                    "\u2697 \uD83D\uDD2D \uD83D\uDD2C \uD83D\uDD73 \uD83D\uDC8A " +
                    "\uD83D\uDC89 \uD83C\uDF21 \uD83C\uDFF7 \uD83D\uDD16 " +
                    "\uD83D\uDEBD \uD83D\uDEBF \uD83D\uDEC1 \uD83D\uDD11 \uD83D\uDDDD \uD83D\uDECB " +
                    "\uD83D\uDECC \uD83D\uDECF \uD83D\uDEAA \uD83D\uDECE \uD83D\uDDBC \uD83D\uDDFA " +
                    "\u26F1 \uD83D\uDDFF \uD83D\uDECD \uD83C\uDF88 \uD83C\uDF8F " +
                    "\uD83C\uDF80 \uD83C\uDF81 \uD83C\uDF8A \uD83C\uDF89 \uD83C\uDF8E " +
                    "\uD83C\uDF90 \uD83C\uDF8C \uD83C\uDFEE \u2709\uFE0F \uD83D\uDCE9 " +
                    "\uD83D\uDCE8 \uD83D\uDCE7 \uD83D\uDC8C \uD83D\uDCEE \uD83D\uDCEA " +
                    "\uD83D\uDCEB \uD83D\uDCEC \uD83D\uDCED \uD83D\uDCE6 \uD83D\uDCEF " +
                    "\uD83D\uDCE5 \uD83D\uDCE4 \uD83D\uDCDC \uD83D\uDCC3 \uD83D\uDCD1 " +
                    "\uD83D\uDCCA \uD83D\uDCC8 \uD83D\uDCC9 \uD83D\uDCC4 " +
                    "\uD83D\uDCC5 \uD83D\uDCC6 \uD83D\uDDD3 \uD83D\uDCC7 " +
                    "\uD83D\uDDC3 \uD83D\uDDF3 \uD83D\uDDC4 \uD83D\uDCCB " +
                    "\uD83D\uDDD2 \uD83D\uDCC1 \uD83D\uDCC2 \uD83D\uDDC2 " +
                    "\uD83D\uDDDE \uD83D\uDCF0 \uD83D\uDCD3 \uD83D\uDCD5 " +
                    "\uD83D\uDCD7 \uD83D\uDCD8 \uD83D\uDCD9 \uD83D\uDCD4 " +
                    "\uD83D\uDCD2 \uD83D\uDCDA \uD83D\uDCD6 \uD83D\uDD17 " +
                    "\uD83D\uDCCE \uD83D\uDD87 \u2702\uFE0F \uD83D\uDCD0 " +
                    "\uD83D\uDCCF \uD83D\uDCCC \uD83D\uDCCD \uD83D\uDEA9 " +
                    "\uD83C\uDFF3 \uD83C\uDFF4 \uD83D\uDD10 \uD83D\uDD12 " +
                    "\uD83D\uDD13 \uD83D\uDD0F \uD83D\uDD8A " +
                    "\uD83D\uDD8B \u2712\uFE0F \uD83D\uDCDD \u270F\uFE0F \uD83D\uDD8D " +
                    "\uD83D\uDD8C \uD83D\uDD0D \uD83D\uDD0E";
            // split(" ") yields an empty token wherever two spaces meet, as after one entry in
            // this literal; such a token runs the loop below zero times and looks up the bare name
            // emoji.
            String[] emojis = emojiCode.split(" ");
            for (String emoji : emojis) {
                String prefix = "emoji";
                int index = 0;
                while (index < emoji.length()) {
                    int cp = emoji.codePointAt(index);
                    // variation selector and keycap marks are not part of drawable names
                    if (cp == 65039 || cp == 8419) {
                        // 65039 is 0xFE0F and 8419 is 0x20E3; skipping still advances the index,
                        // otherwise the loop would never end.
                        index += Character.charCount(cp);
                        continue;
                    }
                    // Each kept code point adds an underscore and its lowercase hex, so a token of
                    // n kept code points yields n hex groups after the prefix.
                    prefix += "_" + Integer.toHexString(cp);
                    index += Character.charCount(cp);
                }
                int resId = AppGlobals.application.getResources().getIdentifier(prefix, "drawable", AppGlobals.application.getPackageName());
                // A positive id means the drawable exists; a 0 from getIdentifier drops the token
                // silently.
                if (resId > 0) {
                    objects.add(new Emoji(emoji, resId));
                }
            }
            // Returned by reference, not copied.
            return objects;
        }
    }

}
