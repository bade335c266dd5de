/*
 * A TextView that applies the italic Source Sans Pro font from TypefaceLoader in both
 * constructors, after the superclass has built the view.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoItalicTextView extends TextView {
    public PepoItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Italic.ttf"));
    }

    public PepoItalicTextView(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Italic.ttf"));
    }
}
