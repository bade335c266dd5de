/*
 * A ListView that sizes itself to fit every row. Whenever the item count changes between draws, it
 * sets its layout height to the count times the first child's height.
 */
package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class PepoExpandedListView extends ListView {

    public PepoExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ViewGroup.LayoutParams params;
    private int old_count = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputes only when the count changes. For example, 5 items with a 40 px first row give
        // a height of 200, and an empty list gives 0 without reading any child.
        if (getCount() != old_count) {
            old_count = getCount();
            params = this.getLayoutParams();
            params.height = getCount() * (old_count > 0 ? getChildAt(0).getHeight() : 0);
            this.setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
