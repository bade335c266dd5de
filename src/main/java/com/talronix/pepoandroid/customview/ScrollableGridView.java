/*
 * Grid view that registers one internal scroll listener with the framework in every constructor
 * and fans its events out to two optional callbacks. setOnScrollListener is overridden to store
 * the caller's listener instead of replacing the internal one, so plain scroll events are
 * forwarded unchanged. A separate ScrollDirectionListener gets up or down notices, worked out from
 * the first visible item's index and pixel offset.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

public class ScrollableGridView extends GridView {

    private OnScrollListener externalScrollListener;
    private ScrollDirectionListener detectScrollListener;

    public ScrollableGridView(Context context) {
        super(context);
        initScrollListener();
    }

    public ScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public ScrollableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollListener();
    }

    public void initScrollListener() {
        // Calls the superclass setter because the overridden setOnScrollListener below only
        // records a listener and would never reach the framework.
        super.setOnScrollListener(new OnScrollListener() {
            // Position seen at the previous callback; both start at 0, so the first comparison is
            // against item 0 at offset 0.
            private int lastFirstVisibleItem;
            private int lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (null != externalScrollListener) {
                    externalScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (null != externalScrollListener) {
                    externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                if (null != detectScrollListener) {
                    updateScrollDirection(view, firstVisibleItem);
                }
            }

            private void updateScrollDirection(AbsListView view, int firstVisibleItem) {
                int top = 0;
                // Child 0 is the first visible view; with no children, top stays 0.
                View c = view.getChildAt(0);
                if (c != null)
                    top = c.getTop();

                // Within the same row, a larger top means the content moved down. For example,
                // lastTop -40 and top -25 gives onScrollUp; equal tops report nothing.
                if (firstVisibleItem == this.lastFirstVisibleItem) {
                    if (top > this.lastTop) {
                        detectScrollListener.onScrollUp();
                    } else if (top < this.lastTop) {
                        detectScrollListener.onScrollDown();
                    }
                } else {
                    // Across rows only the index is compared; a smaller first visible index means
                    // scrolling toward the start.
                    if (firstVisibleItem < this.lastFirstVisibleItem) {
                        detectScrollListener.onScrollUp();
                    } else {
                        detectScrollListener.onScrollDown();
                    }
                }

                this.lastTop = top;
                this.lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only stored; the internal listener from initScrollListener stays registered and forwards
        // each event to this one.
        this.externalScrollListener = listener;
    }

    public void setOnDetectScrollListener(ScrollDirectionListener listener) {
        this.detectScrollListener = listener;
    }

    public interface ScrollDirectionListener {
        void onScrollUp();

        void onScrollDown();
    }
}
