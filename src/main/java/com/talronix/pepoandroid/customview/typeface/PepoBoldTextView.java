/*
 * A TextView that applies the bold Source Sans Pro font from TypefaceLoader in both constructors,
 * after the superclass has finished building the view.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoBoldTextView extends TextView {
    public PepoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Bold.ttf"));
    }

    public PepoBoldTextView(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Bold.ttf"));
    }
}
