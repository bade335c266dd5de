package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * SquareRelativeLayout is a standard android.widget.RelativeLayout
 * which is measured such that its width equals its height.
 */

public class SquareRelativeLayout extends RelativeLayout {

    /**
     * Instantiates a new SquareRelativeLayout.
     *
     * @param context  Context
     * @param attributes XML attributes
     */
    public SquareRelativeLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Instantiates a new Square relative layout.
     *
     * @param context Context
     */
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    /**
     * The height spec is also used as the width spec, so the width follows the height. When the
     * height is unspecified, the width is unspecified too.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Use the height spec for both dimensions
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
