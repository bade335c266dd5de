package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;

import com.talronix.pepoandroid.customview.emoji.EmojiSpan;

import java.util.HashMap;

/**
 * Maps emoji text to the app's emoji drawables, named "emoji" plus "_<hex>" per code point with
 * the variation selector (U+FE0F) and keycap mark (U+20E3) left out, as the emoji loaders build
 * them.
 */
public class EmojiHelper {

    private static final int MAX_SEQUENCE = 8;
    private static final HashMap<String, Integer> resIdByName = new HashMap<>();

    /**
     * The drawable for the whole text as one emoji, or 0 when there is none.
     */
    public static int getEmojiResId(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return getResIdByName(buildName(text, 0, text.length()));
    }

    /**
     * Null, empty or blank text.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Puts an EmojiSpan over each emoji in the text, emojiSize pixels square, replacing the
     * EmojiSpans that were there. textSize is the text's own size; emojis are drawn at
     * emojiSize.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize) {
        EmojiSpan[] old = text.getSpans(0, text.length(), EmojiSpan.class);
        for (EmojiSpan span : old) {
            text.removeSpan(span);
        }
        int size = emojiSize > 0 ? emojiSize : textSize;
        int length = text.length();
        int index = 0;
        while (index < length) {
            int cp = Character.codePointAt(text, index);
            int matchEnd = -1;
            int matchResId = 0;
            if (!Character.isWhitespace(cp) && (cp > 0xFF || isKeycapBase(text, index, cp))) {
                // Longest sequence of up to MAX_SEQUENCE code points that has a drawable.
                int end = index;
                for (int n = 0; n < MAX_SEQUENCE && end < length; n++) {
                    int c = Character.codePointAt(text, end);
                    if (Character.isWhitespace(c)) {
                        break;
                    }
                    end += Character.charCount(c);
                    int resId = getResIdByName(buildName(text, index, end));
                    if (resId > 0) {
                        matchEnd = end;
                        matchResId = resId;
                    }
                }
            }
            if (matchEnd > 0) {
                text.setSpan(new EmojiSpan(context, matchResId, size, alignment), index, matchEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = matchEnd;
            } else {
                index += Character.charCount(cp);
            }
        }
    }

    private static boolean isKeycapBase(CharSequence text, int index, int cp) {
        int next = index + Character.charCount(cp);
        if (next >= text.length()) {
            return false;
        }
        int c = Character.codePointAt(text, next);
        return c == 0xFE0F || c == 0x20E3;
    }

    private static String buildName(CharSequence text, int start, int end) {
        StringBuilder name = new StringBuilder("emoji");
        int index = start;
        while (index < end) {
            int cp = Character.codePointAt(text, index);
            if (cp != 0xFE0F && cp != 0x20E3) {
                name.append('_').append(Integer.toHexString(cp));
            }
            index += Character.charCount(cp);
        }
        return name.toString();
    }

    private static int getResIdByName(String name) {
        if ("emoji".equals(name)) {
            return 0;
        }
        Integer resId = resIdByName.get(name);
        if (resId == null) {
            resId = AppGlobals.application.getResources().getIdentifier(name, "drawable",
                    AppGlobals.application.getPackageName());
            resIdByName.put(name, resId);
        }
        return resId;
    }
}
