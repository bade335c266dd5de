/*
 * On each edit that adds characters, passes the editable text to EmojiHelper.addEmojis with the
 * current text size as both emoji size and text size, aligned to the baseline; edits that only
 * delete are skipped.
 */
package com.talronix.pepoandroid.customview.emoji;

import android.content.Context;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talronix.pepoandroid.helpers.EmojiHelper;

/**
 * An EditText that shows typed emojis with the app's emoji drawables.
 */
public class EmojiEditText extends EditText {

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // lengthAfter is zero for a pure deletion, so removing characters never reruns the emoji
        // pass.
        if (getText() != null && lengthAfter > 0) {
            int textSize = (int) getTextSize();
            EmojiHelper.addEmojis(getContext(), getText(), textSize, DynamicDrawableSpan.ALIGN_BASELINE, textSize);
        }
    }
}
