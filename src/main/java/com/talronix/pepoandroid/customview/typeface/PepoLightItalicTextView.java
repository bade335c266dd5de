/*
 * A TextView that applies the light italic Source Sans Pro font from TypefaceLoader in both
 * constructors, after the superclass has built the view.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoLightItalicTextView extends TextView {
    public PepoLightItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-LightItalic.ttf"));
    }

    public PepoLightItalicTextView(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-LightItalic.ttf"));
    }
}
