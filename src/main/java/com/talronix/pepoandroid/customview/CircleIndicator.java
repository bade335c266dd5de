/*
 * Draws one white oval dot for each page of the attached ViewPager's adapter and dims every dot
 * except the current one, registering itself as a page listener on the pager. Every pager event is
 * forwarded to the listener given to setOnPageChangeListener. Dots are built only in setViewPager,
 * so a later change in the page count shows up only when it is called again.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one for each page of a ViewPager, the current page's dot lit (after me.relex
 * CircleIndicator). A page listener set here hears the pager's events too.
 */
public class CircleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Sizes in dp, converted to pixels in createDots. At density 3 that gives 18 px dots with 12
     * px on each side, so 24 px between neighbouring dots.
     */
    private static final int DOT_DP = 6;
    private static final int MARGIN_DP = 4;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * -1 means no dot is lit yet, so the first onPageSelected always repaints.
     */
    private int current = -1;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Removing first means calling setViewPager again with the same pager does not register
        // this listener twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        createDots();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    private void createDots() {
        removeAllViews();
        current = -1;
        // With no adapter the count is 0, and the row is left empty.
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates: at density 1.5 a 6 dp dot is 9 px and a 4 dp margin is 6 px.
        int size = (int) (DOT_DP * density);
        int margin = (int) (MARGIN_DP * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);
            dot.setBackground(circle);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = margin;
            params.rightMargin = margin;
            addView(dot, params);
        }
        // If the current item has no dot, as with an empty pager, no dot is lit, but current still
        // records the position.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // The lit dot is fully opaque; all the others are drawn at 40% alpha.
            getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
        current = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll events do not change the dots; they are only forwarded.
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the page that is already lit skips the repaint, but the event is still
        // forwarded below.
        if (position != current) {
            select(position);
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
