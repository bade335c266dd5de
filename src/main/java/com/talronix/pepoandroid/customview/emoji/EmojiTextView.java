/*
 * Every non-empty text set on the view is copied into a SpannableStringBuilder, passed to
 * EmojiHelper.addEmojis, and the builder is what the TextView stores. The emoji size is
 * emojiconSize when positive, otherwise the current text size.
 */
package com.talronix.pepoandroid.customview.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.EmojiHelper;

/**
 * A TextView that shows emojis with the app's emoji drawables.
 */
public class EmojiTextView extends TextView {

    /**
     * Zero until setEmojiconSize is called; zero or negative means the text size is used.
     */
    private int emojiconSize;

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Emoji size in pixels; until set, emojis follow the text size.
     */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        // Setting the current text again runs it back through setText, so the new size applies.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null && text.length() > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int textSize = (int) getTextSize();
            EmojiHelper.addEmojis(getContext(), builder, emojiconSize > 0 ? emojiconSize : textSize,
                    DynamicDrawableSpan.ALIGN_BASELINE, textSize);
            text = builder;
        }
        super.setText(text, type);
    }
}
