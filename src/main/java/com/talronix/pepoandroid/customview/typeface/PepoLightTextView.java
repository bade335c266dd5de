/*
 * Extends PepoEmojiconTextView and applies the light Source Sans Pro font after the superclass
 * constructor, replacing whatever typeface the superclass set.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoLightTextView extends PepoEmojiconTextView {
    public PepoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Light.ttf"));
    }

    public PepoLightTextView(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Light.ttf"));
    }
}
