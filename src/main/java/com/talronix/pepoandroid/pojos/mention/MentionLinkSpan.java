/*
 * Clickable span with an empty click handler that draws its text in a color resource, without
 * underline.
 */
package com.talronix.pepoandroid.pojos.mention;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

public class MentionLinkSpan extends ClickableSpan {

    @Override
    public void onClick(View widget) {

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call runs first, so the link color and underline it sets are then overridden.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
    }
}
