/*
 * Horizontal row holding one vertical bar, as wide as the dp_5 dimension and as tall as the
 * parent, filled with a fixed color.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

public class ReplySeparatorView extends LinearLayout {

    public ReplySeparatorView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setupSeparator();
    }

    private void setupSeparator() {
        View view = new View(getContext());
        // The id goes on this container, not on the bar view created above.
        setId(R.id.reply_separator);
        LayoutParams layoutParams = new LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_5),
                LinearLayout.LayoutParams.MATCH_PARENT);
        view.setBackgroundColor(ResourceHelper.getColorValue(R.color.color_84d1d4));
        view.setLayoutParams(layoutParams);
        addView(view);
    }

}
