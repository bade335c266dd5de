/*
 * An EditText shown in semibold Source Sans Pro. Only the one-argument and two-argument
 * constructors apply that font.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class PepoSemiBoldEditText extends EditText {
    public PepoSemiBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Semibold.ttf"));
    }

    /**
     * Does not call setTypeface, so the typeface comes from the attributes and style alone.
     */
    public PepoSemiBoldEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument EditText constructor exists only from API 21, and this annotation marks
     * that for lint. Like the three-argument form, it keeps the inherited typeface.
     */
    @TargetApi(21)
    public PepoSemiBoldEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PepoSemiBoldEditText(Context context) {
        super(context);
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Semibold.ttf"));
    }
}
