/*
 * Emoji text view whose two constructors each replace the inherited typeface with the regular
 * Source Sans Pro font, obtained from TypefaceLoader by its font path.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;

import com.talronix.pepoandroid.customview.emoji.EmojiTextView;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

/**
 * Emoji text view in the app's regular font.
 */
public class PepoEmojiconTextView extends EmojiTextView {

    public PepoEmojiconTextView(Context context) {
        super(context);
        // Runs after super, so this font replaces any typeface the parent constructor applied.
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }

    public PepoEmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }
}
