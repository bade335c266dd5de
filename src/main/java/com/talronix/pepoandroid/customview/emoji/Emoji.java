package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.EmojiHelper;

/**
 * One emoji: its text (the unicode sequence) and the drawable that shows it.
 */
public class Emoji {

    private final String text;
    private final int resId;

    public Emoji(String text, int resId) {
        this.text = text;
        this.resId = resId;
    }

    /**
     * The drawable is looked up from the text; 0 when the app has none for it.
     */
    public Emoji(String text) {
        this(text, EmojiHelper.getEmojiResId(text));
    }

    public String getText() {
        return text;
    }

    public int getResId() {
        return resId;
    }
}
