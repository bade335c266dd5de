/*
 * Stores the context, resource id and size, and fetches the drawable only on the first getDrawable
 * call, then reuses it.
 */
package com.talronix.pepoandroid.customview.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws an emoji drawable in place of its unicode characters, size x size pixels.
 */
public class EmojiSpan extends DynamicDrawableSpan {

    private final Context context;
    private final int resId;
    private final int size;
    private Drawable drawable;

    public EmojiSpan(Context context, int resId, int size, int alignment) {
        super(alignment);
        this.context = context;
        this.resId = resId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        // A null drawable is not cached, so the next call tries again; the bounds form a square,
        // e.g. size 48 gives 0,0 to 48,48.
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, resId);
            if (drawable != null) {
                drawable.setBounds(0, 0, size, size);
            }
        }
        return drawable;
    }
}
