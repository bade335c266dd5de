/*
 * Builds and caches the list of emoji the app can draw by matching each emoji string against a
 * drawable resource. getEmojis fills the static list once: it splits a space-separated literal
 * into tokens, turns each token's code points into a resource name, and keeps only tokens whose
 * drawable exists. Later calls return the same list object, so callers share one mutable list. It
 * needs AppGlobals.application to be set before the first call.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

public class EmojiLoader {

    /**
     * Acts as the cache; it is public and mutable, so anything that adds to or clears it changes
     * what every later getEmojis call returns.
     */
    public static ArrayList<Emoji> emojis = new ArrayList<>();

    public static ArrayList<Emoji> getEmojis(){
        // The cache counts as filled only when non-empty, so if no drawable matched at all, every
        // call scans the whole string again.
        if (emojis.size() > 0)
            return emojis;

        String emojiFaceAndPerson = "" +
                "\u2764\ufe0f \ud83d\udc9b \ud83d\udc99 \ud83d\udc9c \ud83d\udc94 \u2763\ufe0f \ud83d\udc95 \ud83d\udc9e \ud83d\udc93 \ud83d\udc97 \ud83d\udc96 " +
                "\ud83d\udc98 \ud83d\udc9d \ud83d\udc9f " +
                "\u262e \u271d\ufe0f \u262a \ud83d\udd49 " +
                "\u2638 \u2721\ufe0f \ud83d\udd2f \ud83d\udd4e \u262f\ufe0f \u2626 \ud83d\uded0 \u26ce \u2648\ufe0f \u2649\ufe0f \u264a\ufe0f " +
                "\u264b\ufe0f \u264c\ufe0f \u264d\ufe0f \u264e\ufe0f \u264f\ufe0f \u2650\ufe0f \u2651\ufe0f \u2652\ufe0f \u2653\ufe0f \ud83c\udd94 \u269b \ud83c\ude33 \ud83c\ude39 \u2622 \u2623 " +
                "\ud83d\udcf4 \ud83d\udcf3 \ud83c\ude36 \ud83c\ude1a\ufe0f \ud83c\ude38 \ud83c\ude3a \ud83c\ude37\ufe0f \u2734\ufe0f \ud83c\udd9a \ud83c\ude51 \ud83d\udcae \ud83c\ude50 \u3299\ufe0f \u3297\ufe0f \ud83c\ude34 \ud83c\ude35 \ud83c\ude32 " +
                "\ud83c\udd70\ufe0f \ud83c\udd71\ufe0f \ud83c\udd8e \ud83c\udd91 \ud83c\udd7e\ufe0f \ud83c\udd98 \u26d4\ufe0f \ud83d\udcdb \ud83d\udeab \u274c \u2b55\ufe0f \ud83d\udca2 " +
                "\u2668\ufe0f \ud83d\udeb7 \ud83d\udeaf \ud83d\udeb3 \ud83d\udeb1 \ud83d\udd1e \ud83d\udcf5 \u2757\ufe0f \u2755 \u2753 \u2754 \u203c\ufe0f \u2049\ufe0f \ud83d\udcaf " +
                "\ud83d\udd05 \ud83d\udd06 \ud83d\udd31 \u269c \u303d\ufe0f \u26a0\ufe0f \ud83d\udeb8 \ud83d\udd30 \u267b\ufe0f \ud83c\ude2f\ufe0f \ud83d\udcb9 \u2747\ufe0f \u2733\ufe0f \u274e \u2705 " +
                "\ud83d\udca0 \ud83c\udf00 \u27bf \ud83c\udf10 \u24c2\ufe0f \ud83c\udfe7 \ud83c\ude02\ufe0f \ud83d\udec2 \ud83d\udec3 \ud83d\udec4 \ud83d\udec5 \u267f\ufe0f \ud83d\udead \ud83d\udebe \ud83c\udd7f\ufe0f " +
                "\ud83d\udeb0 \ud83d\udeb9 \ud83d\udeba \ud83d\udebc \ud83d\udebb \ud83d\udeae \ud83c\udfa6 \ud83d\udcf6 \ud83c\ude01 \ud83c\udd96 \ud83c\udd97 \ud83c\udd99 \ud83c\udd92 \ud83c\udd95 \ud83c\udd93 " +
                "0\ufe0f\u20e3 1\ufe0f\u20e3 2\ufe0f\u20e3 3\ufe0f\u20e3 4\ufe0f\u20e3 5\ufe0f\u20e3 6\ufe0f\u20e3 7\ufe0f\u20e3 8\ufe0f\u20e3 9\ufe0f\u20e3 \ud83d\udd1f \ud83d\udd22 " +
                "\u25b6\ufe0f \u23f8 \u23ef \u23f9 \u23fa \u23ed \u23ee \u23e9 \u23ea \ud83d\udd00 \ud83d\udd01 \ud83d\udd02 \u25c0\ufe0f \ud83d\udd3c \ud83d\udd3d \u23eb \u23ec " +
                "\u27a1\ufe0f \u2b05\ufe0f \u2b06\ufe0f \u2b07\ufe0f \u2197\ufe0f \u2198\ufe0f \u2199\ufe0f \u2196\ufe0f \u2195\ufe0f \u2194\ufe0f \ud83d\udd04 \u21aa\ufe0f  \u21a9\ufe0f \u2934\ufe0f \u2935\ufe0f " +
                "#\ufe0f\u20e3  *\ufe0f\u20e3 \u2139\ufe0f \ud83d\udd24 \ud83d\udd21 \ud83d\udd20 \ud83d\udd23 " +
                "\ud83c\udfb5 \ud83c\udfb6 " +
                "\u3030\ufe0f \u27b0 \u2714\ufe0f \ud83d\udd03 " +
                "\u2795 \u2796 \u2797 \u2716\ufe0f " +
                "\ud83d\udcb2 \ud83d\udcb1 " +
                "\u00a9\ufe0f \u00ae\ufe0f \u2122\ufe0f " +
                "\ud83d\udd1a \ud83d\udd19 \ud83d\udd1b \ud83d\udd1d \ud83d\udd1c " +
                "\u2611\ufe0f \ud83d\udd18 \u26aa\ufe0f \u26ab\ufe0f \ud83d\udd34 \ud83d\udd35 \ud83d\udd38 \ud83d\udd39 \ud83d\udd36 \ud83d\udd37 \ud83d\udd3a " +
                "\u25aa\ufe0f \u25ab\ufe0f \u2b1b\ufe0f \u2b1c\ufe0f \ud83d\udd3b \u25fc\ufe0f \u25fb\ufe0f \u25fe\ufe0f \u25fd\ufe0f \ud83d\udd32 \ud83d\udd33 " +
                "\ud83d\udd08 \ud83d\udd09 \ud83d\udd0a \ud83d\udd07 \ud83d\udce3 \ud83d\udce2 \ud83d\udd14 \ud83d\udd15 " +
                "\ud83c\udccf \ud83c\udc04\ufe0f " +
                "\u2660\ufe0f \u2663\ufe0f \u2665\ufe0f \u2666\ufe0f \ud83c\udfb4 " +
                "\ud83d\udc41\u200d\ud83d\udde8 \ud83d\udcad \ud83d\uddef \ud83d\udcac " +
                "\ud83d\udd50 \ud83d\udd51 \ud83d\udd52 \ud83d\udd53 \ud83d\udd54 \ud83d\udd55 \ud83d\udd56 \ud83d\udd57 \ud83d\udd58 \ud83d\udd59 \ud83d\udd5a \ud83d\udd5b " +
                "\ud83d\udd5c \ud83d\udd5d \ud83d\udd5e \ud83d\udd5f \ud83d\udd60 \ud83d\udd61 \ud83d\udd62 \ud83d\udd63 \ud83d\udd64 \ud83d\udd65 \ud83d\udd66 \ud83d\udd67";

        // Splitting on a single space means a double space yields an empty token; that token
        // builds the bare name "emoji" and is kept only if a drawable with exactly that name
        // exists.
        for (String emojiText:emojiFaceAndPerson.split(" ")){
            String resName = "emoji";
            for (int index = 0; index < emojiText.length();) {
                int code = emojiText.codePointAt(index);
                // variation selector-16 and the combining keycap are not part of the drawable name
                if (code == 65039 || code == 8419){
                    index += Character.charCount(code);
                }else {
                    resName += "_" + Integer.toHexString(code);
                    index += Character.charCount(code);
                }
            }
            // getIdentifier returns 0 when no resource has that name, so the check below drops
            // tokens that have no bundled image.
            int resourceId = AppGlobals.application.getResources().getIdentifier(resName, "drawable",AppGlobals.application.getPackageName());
            if (resourceId > 0)
                emojis.add(new Emoji(emojiText, resourceId));
        }
        return emojis;
    }
}
