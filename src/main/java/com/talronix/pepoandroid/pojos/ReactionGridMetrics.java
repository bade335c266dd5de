/*
 * Works out how many reaction items fit across a given width, where each needs its minimum width
 * plus left and right margins, and spreads the leftover width evenly as spacing per column.
 */
package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

public class ReactionGridMetrics {

    private int columns, spacing, itemHeight, itemWidth;

    public int getColumns() {
        return columns;
    }

    public int getSpacing() {
        return spacing;
    }


    public ReactionGridMetrics(int availableWidth) {
        int minItemWidth = (int) AppGlobals.application.getResources().getDimension(R.dimen.reaction_min_width);
        int minDesignWidth = ResourceHelper.getDimensionValue(R.dimen.reaction_left_margin) + minItemWidth + ResourceHelper.getDimensionValue(R.dimen.reaction_right_margin);
        // Example: a width of 1000 with 300 per item gives 3 columns and 100 left over, so spacing
        // is 33; at least one column is kept even when the width is too small.
        columns = Math.max(1, availableWidth / minDesignWidth);
        itemWidth = minItemWidth;
        int freeSpace = Math.max(0, availableWidth - (columns * minDesignWidth));

        spacing = freeSpace / columns;

        itemHeight = (itemWidth * 3) / 5;
    }
}
