/*
 * A TextView that applies the regular Source Sans Pro font from TypefaceLoader in both
 * constructors, so inflated and code-built instances match.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoTextView extends TextView {
    public PepoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }

    public PepoTextView(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }
}
