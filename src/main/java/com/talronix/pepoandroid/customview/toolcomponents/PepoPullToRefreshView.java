package com.talronix.pepoandroid.customview.toolcomponents;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull-to-refresh around a feed. The host decides through OnChildScrollUpCallback whether the
 * feed can still scroll up (then a pull scrolls it instead of refreshing).
 */
public class PepoPullToRefreshView extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public interface OnChildScrollUpCallback {
        boolean canScrollUp(PepoPullToRefreshView view, View content);
    }

    private OnChildScrollUpCallback childScrollUpCallback;

    public PepoPullToRefreshView(Context context) {
        super(context);
    }

    public PepoPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpCallback(OnChildScrollUpCallback callback) {
        childScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (childScrollUpCallback != null && getChildCount() > 0) {
            // The refresh circle is the first child; the content comes after it.
            return childScrollUpCallback.canScrollUp(this, getChildAt(getChildCount() - 1));
        }
        return super.canChildScrollUp();
    }
}
