/*
 * An EmojiEditText shown in the regular Source Sans Pro font, which each of its three constructors
 * applies.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.talronix.pepoandroid.customview.emoji.EmojiEditText;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoEmojiEditText extends EmojiEditText {

    /**
     * Loaded with the application context rather than the constructor's. Field initializers run
     * after super(...) returns, so this is already set when each constructor calls setTypeface.
     */
    private Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");

    public PepoEmojiEditText(Context context) {
        super(context);
        setTypeface(typeface);
    }

    public PepoEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(typeface);
    }

    public PepoEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(typeface);

    }
}
