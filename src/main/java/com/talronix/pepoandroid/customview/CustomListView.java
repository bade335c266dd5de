/*
 * Works out scroll direction from the ListView's own scroll callbacks. Each onScroll compares the
 * first visible position, and the top offset of the first child, with the values saved by the
 * previous callback. It then calls onScrollDown or onScrollUp on the registered listener. The
 * saved pair is state shared between calls, and the first callback only records it.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports the direction the user scrolls: onScrollDown while moving toward the
 * end of the list, onScrollUp while moving back toward its start.
 */
public class CustomListView extends ListView {

    public interface OnDetectScrollListener {
        void onScrollUp();

        void onScrollDown();
    }

    private OnDetectScrollListener onDetectScrollListener;
    /**
     * -1 means nothing has been recorded yet, so the first callback reports no direction.
     */
    private int lastFirstVisible = -1;
    private int lastTop;

    public CustomListView(Context context) {
        super(context);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnDetectScrollListener(OnDetectScrollListener listener) {
        onDetectScrollListener = listener;
    }

    private void init() {
        // This is the list's single scroll listener; a later setOnScrollListener call by a caller
        // replaces it and stops direction reports.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                // With no child views (an empty list) the offset counts as 0.
                int top = first == null ? 0 : first.getTop();
                if (onDetectScrollListener != null && lastFirstVisible >= 0) {
                    // Example: the first visible item goes from 3 to 4, or stays 3 while its top
                    // goes from -10 to -40; either way the content moved toward the end.
                    if (firstVisibleItem > lastFirstVisible || (firstVisibleItem == lastFirstVisible && top < lastTop)) {
                        onDetectScrollListener.onScrollDown();
                    } else if (firstVisibleItem < lastFirstVisible || (firstVisibleItem == lastFirstVisible && top > lastTop)) {
                        onDetectScrollListener.onScrollUp();
                    }
                }
                // Saved even when no listener is set, so a listener added later compares against
                // the current position.
                lastFirstVisible = firstVisibleItem;
                lastTop = top;
            }
        });
    }
}
