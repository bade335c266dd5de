package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.ArrayList;

public class SmileyEmojis {
    /**
     * Filled only by getSmileys and never cleared here; its order follows the literal.
     */
    public static ArrayList<Emoji> smileys = new ArrayList<>();

    public static ArrayList<Emoji> getSmileys() {
        // Non-empty means built; if none of the names resolve, every call reparses the whole
        // literal.
        if (smileys.size() > 0) {
            return smileys;
        } else {
            String emojiCode = "\uD83D\uDE00 \uD83D\uDE2C \uD83D\uDE01 " +
                    "\uD83D\uDE02 \uD83D\uDE03 \uD83D\uDE04 " +
                    "\uD83D\uDE05 \uD83D\uDE06 \uD83D\uDE07 " +
                    "\uD83D\uDE09 \uD83D\uDE0A \uD83D\uDE42 " +
                    "\uD83D\uDE43 \u263A\uFE0F \uD83D\uDE0B \uD83D\uDE0C " +
                    "\uD83D\uDE0D \uD83D\uDE18 \uD83D\uDE17 " +
                    "\uD83D\uDE19 \uD83D\uDE1A \uD83D\uDE1C \uD83D\uDE1D " +
                    "\uD83D\uDE1B \uD83E\uDD11 \uD83E\uDD13 " +
                    "\uD83D\uDE0E \uD83E\uDD17 \uD83D\uDE0F \uD83D\uDE36 " +
                    "\uD83D\uDE10 \uD83D\uDE11 \uD83D\uDE12 " +
                    "\uD83D\uDE44 \uD83E\uDD14 \uD83D\uDE33 \uD83D\uDE1E " +
                    "\uD83D\uDE1F \uD83D\uDE20 \uD83D\uDE21 \uD83D\uDE14 " +
                    "\uD83D\uDE15 \uD83D\uDE41 \u2639\uFE0F \uD83D\uDE23 " +
                    "\uD83D\uDE16 \uD83D\uDE2B \uD83D\uDE29 \uD83D\uDE24 " +
                    "\uD83D\uDE2E \uD83D\uDE31 \uD83D\uDE28 \uD83D\uDE30 " +
                    "\uD83D\uDE2F \uD83D\uDE26 \uD83D\uDE27 \uD83D\uDE22 " +
                    "\uD83D\uDE25 \uD83D\uDE2A \uD83D\uDE13 \uD83D\uDE2D " +
                    "\uD83D\uDE35 \uD83D\uDE32 \uD83E\uDD10 \uD83D\uDE37 " +
                    "\uD83E\uDD12 \uD83E\uDD15 \uD83D\uDE34 \uD83D\uDCA4 " +
                    "\uD83D\uDCA9 \uD83D\uDE08 " +
                    "\uD83D\uDC7F \uD83D\uDC79 \uD83D\uDC7A " +
                    "\uD83D\uDC80 \uD83D\uDC7B " +
                    "\uD83D\uDC7D " +
                    "\uD83E\uDD16 " +
                    "\uD83D\uDE3A " +
                    "\uD83D\uDE38 " +
                    "\uD83D\uDE39 " +
                    "\uD83D\uDE3B " +
                    "\uD83D\uDE3C " +
                    "\uD83D\uDE3D " +
                    "\uD83D\uDE40 " +
                    "\uD83D\uDE3F " +
                    "\uD83D\uDE3E " +
                    "\uD83D\uDE4C " +
                    "\uD83D\uDC4F " +
                    "\uD83D\uDC4B " +
                    "\uD83D\uDC4D " +
                    "\uD83D\uDC4A " +
                    "\u270A " +
                    "\u270C\uFE0F " +
                    "\uD83D\uDC4C " +
                    "\u270B " +
                    "\uD83D\uDCAA " +
                    "\uD83D\uDE4F " +
                    "\u261D\uFE0F " +
                    "\uD83D\uDC46 " +
                    "\uD83D\uDC47 " +
                    "\uD83D\uDC48 " +
                    "\uD83D\uDC49 " +
                    "\uD83D\uDD95 " +
                    "\uD83E\uDD18 " +
                    "\uD83D\uDD96 " +
                    "\u270D\uFE0F " +
                    "\uD83D\uDC85 " +
                    "\uD83D\uDC44 " +
                    "\uD83D\uDC45 " +
                    "\uD83D\uDC42 " +
                    "\uD83D\uDC43 " +
                    "\uD83D\uDC41 " +
                    "\uD83D\uDC40 " +
                    "\uD83D\uDC64 " +
                    "\uD83D\uDDE3 " +
                    "\uD83D\uDC76 " +
                    "\uD83D\uDC66 " +
                    "\uD83D\uDC67 " +
                    "\uD83D\uDC68 " +
                    "\uD83D\uDC69 " +
                    "\uD83D\uDC71 " +
                    "\uD83D\uDC74 " +
                    "\uD83D\uDC75 " +
                    "\uD83D\uDC72 " +
                    "\uD83D\uDC73 " +
                    "\uD83D\uDC6E " +
                    "\uD83D\uDC77 " +
                    "\uD83D\uDC82 " +
                    "\uD83D\uDD75 " +
                    "\uD83C\uDF85 " +
                    "\uD83D\uDC7C " +
                    "\uD83D\uDC78 " +
                    "\uD83D\uDC70 " +
                    "\uD83D\uDEB6 " +
                    "\uD83C\uDFC3 " +
                    "\uD83D\uDC83 " +
                    "\uD83D\uDC6F " +
                    "\uD83D\uDC6B " +
                    "\uD83D\uDC6C " +
                    "\uD83D\uDC6D " +
                    "\uD83D\uDE47 " +
                    "\uD83D\uDC81 " +
                    "\uD83D\uDE45 " +
                    "\uD83D\uDE46 " +
                    "\uD83D\uDE4B " +
                    "\uD83D\uDE4E " +
                    "\uD83D\uDE4D " +
                    "\uD83D\uDC87 " +
                    "\uD83D\uDC86 " +
                    "\uD83D\uDC91 " +
                    "\uD83D\uDC69\u200D\u2764\uFE0F\u200D\uD83D\uDC69 " +
                    "\uD83D\uDC68\u200D\u2764\uFE0F\u200D\uD83D\uDC68 " +
                    "\uD83D\uDC8F " +
                    "\uD83D\uDC69\u200D\u2764\uFE0F\u200D\uD83D\uDC8B\u200D\uD83D\uDC69 " +
                    "\uD83D\uDC68\u200D\u2764\uFE0F\u200D\uD83D\uDC8B\u200D\uD83D\uDC68 " +
                    "\uD83D\uDC6A " +
                    "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC66\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC67 " +
                    "\uD83D\uDC69\u200D\uD83D\uDC69\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC69\u200D\uD83D\uDC69\u200D\uD83D\uDC67 " +
                    "\uD83D\uDC69\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC69\u200D\uD83D\uDC69\u200D\uD83D\uDC66\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC69\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC67 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC68\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC68\u200D\uD83D\uDC67 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC68\u200D\uD83D\uDC67\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC68\u200D\uD83D\uDC66\u200D\uD83D\uDC66 " +
                    "\uD83D\uDC68\u200D\uD83D\uDC68\u200D\uD83D\uDC67\u200D\uD83D\uDC67 " +
                    "\uD83D\uDC5A " +
                    "\uD83D\uDC55 " +
                    "\uD83D\uDC56 " +
                    "\uD83D\uDC54 " +
                    "\uD83D\uDC57 " +
                    "\uD83D\uDC59 " +
                    "\uD83D\uDC58 " +
                    "\uD83D\uDC84 " +
                    "\uD83D\uDC8B " +
                    "\uD83D\uDC63 " +
                    "\uD83D\uDC60 " +
                    "\uD83D\uDC61 " +
                    "\uD83D\uDC62 " +
                    "\uD83D\uDC5E " +
                    "\uD83D\uDC5F " +
                    "\uD83D\uDC52 " +
                    "\uD83C\uDFA9 " +
                    "\u26D1 " +
                    "\uD83C\uDF93 " +
                    "\uD83D\uDC51 " +
                    "\uD83C\uDF92 " +
                    "\uD83D\uDC5D " +
                    "\uD83D\uDC5B " +
                    "\uD83D\uDC5C " +
                    "\uD83D\uDCBC " +
                    "\uD83D\uDC53 " +
                    "\uD83D\uDD76 " +
                    "\uD83D\uDC8D " +
                    "\uD83C\uDF02";
            String[] emojis = emojiCode.split(" ");
            // Tokens are processed one at a time with no de-duplication, so an entry listed twice
            // would appear twice.
            for (String emoji : emojis) {
                // Prefix of every drawable name; the hex groups are appended to it.
                String prefix = "emoji";
                // index is a char offset into the token, reset for each token.
                int index = 0;
                // Walks the token by code point; a joined sequence of five code points, such as
                // the one in the literal above, takes five passes, both joiners included.
                while (index < emoji.length()) {
                    int cp = emoji.codePointAt(index);
                    // variation selector and keycap marks are not part of drawable names
                    if (cp == 65039 || cp == 8419) {
                        index += Character.charCount(cp);
                        continue;
                    }
                    prefix += "_" + Integer.toHexString(cp);
                    // Advancing by Character.charCount rather than 1 keeps the index off the low
                    // half of a pair, which codePointAt would otherwise return as a lone surrogate
                    // value.
                    index += Character.charCount(cp);
                }
                // Each lookup resolves by name at run time; it requires AppGlobals.application to
                // be non-null and returns 0 when the package has no drawable of that name.
                int resId = AppGlobals.application.getResources().getIdentifier(prefix, "drawable", AppGlobals.application.getPackageName());
                // Only positive ids are kept; a missing drawable drops the token and the list
                // shrinks by one entry.
                if (resId > 0) {
                    // The Emoji gets the original token, joiners and selectors included, so its
                    // text is the full sequence while the id points at a single drawable.
                    smileys.add(new Emoji(emoji, resId));
                }
            }
            // Returned as the shared list, not a copy.
            return smileys;
        }
    }

}
