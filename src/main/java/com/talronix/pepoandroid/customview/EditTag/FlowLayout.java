/*
 * Lays children out left to right and starts a new row when the next child, with its margins,
 * would pass the width inside the padding. onMeasure measures every child and adds up the row
 * heights to size the layout. onLayout repeats the same row split against the final width, keeps
 * the result in rows and rowHeights, and then places each child at a running left and top offset.
 * isFirstInRow runs the split again on demand, so callers can ask whether a given child begins a
 * row. Children carry MarginLayoutParams, and the layout-params overrides make sure of this.
 */
package com.talronix.pepoandroid.customview.EditTag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    /**
     * Rebuilt on each onLayout. Entry j holds the views of row j in child order, and entry j of
     * rowHeights holds that row's height, vertical margins included.
     */
    private List<List<View>> rows = new ArrayList<>();
    private List<Integer> rowHeights = new ArrayList<>();

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
        int selfHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int childCount = getChildCount();
        int maxLineWidth = 0;

        int lineWidth = 0;
        int totalHeight = 0;
        int lineHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // This cast holds because checkLayoutParams accepts only MarginLayoutParams, so other
            // params are swapped out through generateLayoutParams when a child is added.
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;

            int lineWidthAfterAdding = lineWidth + childWidth;
            // Wraps when the child does not fit in the inner width. Example: with an inner width
            // of 300 and children 120, 150 and 100 wide, the line grows to 120, then 270, then 370
            // > 300. So maxLineWidth becomes 270, the first row's height is added, and the third
            // child opens a new row at 100. A child wider than the inner width on an empty line
            // also wraps, which adds a row of height 0.
            if (lineWidthAfterAdding > selfWidth - getPaddingLeft() - getPaddingRight()) {
                maxLineWidth = Math.max(maxLineWidth,lineWidth);
                lineWidth = childWidth;
                totalHeight += lineHeight;
                lineHeight = childHeight;
            } else {
                lineWidth = lineWidthAfterAdding;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // The last child closes the open row, since no later wrap will. With no children the
            // loop never runs, both totals stay 0, and a wrap_content layout is only its padding.
            if (i == childCount - 1) {
                maxLineWidth = Math.max(lineWidth,maxLineWidth);
                totalHeight += lineHeight;
            }
        }

        // In EXACTLY mode the parent's size is kept. Any other mode uses the padding plus the
        // widest row, and the padding plus the summed row heights.
        setMeasuredDimension(
                selfWidthMode == MeasureSpec.EXACTLY ? selfWidth : (getPaddingLeft() + maxLineWidth + getPaddingRight()),
                selfHeightMode == MeasureSpec.EXACTLY ? selfHeight : (getPaddingTop() + totalHeight + getPaddingBottom()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Clearing first stops rows from an earlier pass from being placed again.
        rows.clear();
        rowHeights.clear();

        // This is the width the parent set after measuring, which can differ from the spec size
        // onMeasure saw, so the split made here decides placement.
        int width = getWidth();

        int lineWidth = 0;
        int lineHeight = 0;

        int childCount = getChildCount();

        List<View> colViews = new ArrayList<>();
        for (int j = 0; j < childCount; j++) {
            View child = getChildAt(j);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Same wrap rule as onMeasure. The finished row is stored before the line height is
            // reset to this child's height with margins.
            if (lineWidth + childWidth + lp.leftMargin + lp.rightMargin > width - getPaddingLeft() - getPaddingRight()) {
                rowHeights.add(lineHeight);
                rows.add(colViews);

                lineWidth = 0;
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin;

                colViews = new ArrayList<>();
            }

            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
            colViews.add(child);
        }
        // The open row is always stored after the loop, so with no children rows holds one empty
        // list.
        rowHeights.add(lineHeight);
        rows.add(colViews);

        int curL = getPaddingLeft(), curT = getPaddingTop();

        for (int j = 0, rowCount = rows.size(); j < rowCount; j++) {
            colViews = rows.get(j);
            lineHeight = rowHeights.get(j);

            for (int k = 0; k < colViews.size(); k++) {
                View child = colViews.get(k);
                // GONE children are not placed and do not move curL, even though their measured
                // widths counted in the row split above.
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // The left and top margins offset the child inside its slot. curL then moves past
                // the whole slot, both horizontal margins included.
                int childLeft = curL + lp.leftMargin;
                int childTop = curT + lp.topMargin;
                int childRight = childLeft + child.getMeasuredWidth();
                int childBottom = childTop + child.getMeasuredHeight();
                child.layout(childLeft, childTop, childRight, childBottom);
                curL += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            // Each new row starts again at the left padding, one stored row height lower.
            curL = getPaddingLeft();
            curT += lineHeight;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when the source params already have them. Plain params get zero
        // margins.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Whether the child starts a row, by the row rule of onLayout applied to the children's
     * measured widths. Children not measured yet are measured unbounded first.
     */
    public boolean isFirstInRow(View view) {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int available = width - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            // A child whose measured width is 0 is measured with no bounds, so it has a width to
            // count in the split.
            if (child.getMeasuredWidth() == 0) {
                int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(spec, spec);
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // Unlike onLayout, the first child always starts a row here, even when it is wider
            // than the space.
            boolean startsRow = i == 0 || lineWidth + childWidth > available;
            if (child == view) {
                return startsRow;
            }
            lineWidth = startsRow ? childWidth : lineWidth + childWidth;
        }
        // Reached only when view is not a child of this layout.
        return false;
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
