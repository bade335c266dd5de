/*
 * An EmojiTextView whose three constructors each load the semibold Source Sans Pro file through
 * TypefaceLoader and apply it once the superclass constructor has finished.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;

import com.talronix.pepoandroid.customview.emoji.EmojiTextView;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoEmojiconSemiBoldTextView extends EmojiTextView {

    public PepoEmojiconSemiBoldTextView(Context context) {
        super(context);
        // Set after super, so it replaces any typeface that the inherited constructor or the XML
        // attributes applied.
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Semibold.ttf"));
    }

    public PepoEmojiconSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Semibold.ttf"));
    }

    public PepoEmojiconSemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Semibold.ttf"));
    }
}
