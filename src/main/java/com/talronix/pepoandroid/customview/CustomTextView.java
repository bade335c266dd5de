/*
 * A TextView subclass offering only the context constructor, with nothing added.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
    }

}
