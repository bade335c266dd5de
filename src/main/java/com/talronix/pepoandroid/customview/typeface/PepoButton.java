/*
 * A Button that applies the regular Source Sans Pro font from TypefaceLoader in both constructors,
 * so inflated and code-built buttons look alike.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoButton extends Button {
    public PepoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }

    public PepoButton(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
    }
}
