/*
 * An EditText that applies the regular Source Sans Pro font from TypefaceLoader in both its XML
 * and its code-only constructors.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoEditText extends EditText {
    public PepoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }

    public PepoEditText(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }
}
