/*
 * Configures the shared empty-state view for an empty feed: heading, subheading, feed graphic, a
 * three-part body whose middle phrase is semibold, and the discover-channels button. All setup
 * happens in initView, which the constructor calls once the base RelativeLayout exists. create
 * simply wraps the constructor and returns the result typed as EmptyView.
 */
package com.talronix.pepoandroid.customview.emptystate;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.production.R;

public class FeedEmptyView extends EmptyView {

    public FeedEmptyView(Context context) {
        super(context);
        initView();
    }

    public static EmptyView create(Context context) {
        return new FeedEmptyView(context);
    }

    @Override
    protected void initView() {
        // Must come first: it inflates the layout and binds the views that every setter below
        // writes to.
        super.initView();

        setTitle(new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_feed_heading)));
        setSubtitle(ResourceHelper.getStringValue(R.string.empty_page_feed_subheading));
        setImage(ResourceHelper.getDrawableValue(R.drawable.empty_feed_graphic));

        String startMsg = ResourceHelper.getStringValue(R.string.empty_page_feed_start_msg);
        SpannableString spanText = new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_feed_span_msg));
        String endMsg = ResourceHelper.getStringValue(R.string.empty_page_feed_end_msg);

        Typeface typefaceSemiBold = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/" + "SourceSansPro-Semibold" + ".ttf");
        // An inclusive-inclusive span from 0 to the full length makes the whole middle phrase
        // semibold.
        spanText.setSpan(new CustomTypefaceSpan("", typefaceSemiBold), 0, spanText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // TextUtils.concat keeps the span, so the body reads start, space, bold phrase, space,
        // end; being non-empty, it makes the body visible.
        setBody(TextUtils.concat(startMsg, " ", spanText, " ", endMsg));
        setButtonText(ResourceHelper.getStringValue(R.string.discover_channels_text));
    }
}
