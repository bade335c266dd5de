package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A TabLayout whose tabs are at least the layout's width divided by a divisor wide (8.0 gives
 * eight tabs to a screen), with the text colours set in one call.
 */
public class CustomTabLayout extends TabLayout {

    private double tabWidthDivisor;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabWidthDivisor(double divisor) {
        tabWidthDivisor = divisor;
        requestLayout();
    }

    public void setTabColors(int normalColor, int selectedColor) {
        setTabTextColors(normalColor, selectedColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (tabWidthDivisor > 0 && getChildCount() > 0) {
            int minWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) / tabWidthDivisor);
            ViewGroup strip = (ViewGroup) getChildAt(0);
            for (int i = 0; i < strip.getChildCount(); i++) {
                View tab = strip.getChildAt(i);
                tab.setMinimumWidth(minWidth);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
