/*
 * A Button that loads fonts/SourceSansPro-Bold.ttf through TypefaceLoader and applies it after
 * construction, so the XML-inflated form and the code-built form show the same bold face.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoBoldButton extends Button {
    public PepoBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Bold.ttf"));
    }

    public PepoBoldButton(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Bold.ttf"));
    }
}
