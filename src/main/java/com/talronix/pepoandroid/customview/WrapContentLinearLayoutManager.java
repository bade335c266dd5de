/*
 * A vertical or horizontal list layout manager that logs and swallows an IndexOutOfBoundsException
 * during child layout and an IllegalArgumentException during prefetch, instead of letting them
 * propagate. It also replaces smooth scrolling with a scroller whose speed comes from a
 * millisecond-per-inch value.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    /**
     * Static, so every instance shares one speed, and setMillisPerInch on any manager changes
     * scrolling for all of them.
     */
    private static float millisPerInch = 50f;

    /**
     * Kept so smoothScrollToPosition can build a LinearSmoothScroller.
     */
    Context context;
    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    /**
     * Always vertical and not reversed. The given speed replaces the shared millisPerInch.
     */
    public WrapContentLinearLayoutManager(Context context, float speed) {
        super(context, LinearLayoutManager.VERTICAL, false);
        this.context = context;
        setMillisPerInch(speed);
    }

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("probe", "meet a IOOBE in RecyclerView");
            e.printStackTrace();
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {

            //This controls the direction in which smoothScroll looks
            //for your view
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return WrapContentLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            //This returns the milliseconds it takes to
            //scroll one pixel.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
            {
                // Milliseconds per pixel. With 50 ms per inch at densityDpi 400, one pixel takes
                // 0.125 ms, so scrolling 1000 px takes 125 ms.
                return  ( millisPerInch / displayMetrics.densityDpi);
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public void collectAdjacentPrefetchPositions(int dx, int dy, RecyclerView.State state, RecyclerView.LayoutManager.LayoutPrefetchRegistry layoutPrefetchRegistry) {
        try {
            super.collectAdjacentPrefetchPositions(dx, dy, state, layoutPrefetchRegistry);
        } catch (IllegalArgumentException e) {
            Log.d(getClass().getName(), "IllegalArgumentException in WrapContentLinearLayoutManager.collectAdjacentPrefetchPositions()");
        }
    }

    public void setMillisPerInch(float millisPerInch){
        WrapContentLinearLayoutManager.millisPerInch = millisPerInch;
    }
}
