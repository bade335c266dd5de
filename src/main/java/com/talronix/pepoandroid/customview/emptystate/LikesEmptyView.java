/*
 * Configures the empty-state view for a list with no likes: a 15sp heading, no subtitle, the
 * activity-feed graphic, a two-line body and the discover-channels button. The body reuses the
 * my-channels strings, with its first phrase in the semibold font. Instances come only from
 * create, and initView runs inside the private constructor after the base view exists.
 */
package com.talronix.pepoandroid.customview.emptystate;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.production.R;

public class LikesEmptyView extends EmptyView {

    private LikesEmptyView(Context context) {
        super(context);
        initView();
    }

    public static EmptyView create(Context context) {
        return new LikesEmptyView(context);
    }

    @Override
    protected void initView() {
        super.initView();

        setTitle(new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_likes_heading)));
        setTitleTextSize(15f);

        // Passing an empty string hides the subtitle row.
        setSubtitle("");
        setImage(ResourceHelper.getDrawableValue(R.drawable.empty_activity_feed));

        SpannableString spanText = new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_my_channels_span_msg));

        Typeface typefaceSemiBold = TypefaceLoader.getTypeface(MyApplication.getInstance().getApplicationContext(), "fonts/" + "SourceSansPro-Semibold" + ".ttf");
        spanText.setSpan(new CustomTypefaceSpan("", typefaceSemiBold), 0, spanText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Joining with a space and a newline puts the channel message on its own line under the
        // semibold phrase; the span survives concatenation.
        setBody(TextUtils.concat(spanText, " \n", ResourceHelper.getStringValue(R.string.empty_page_my_channel_msg)));
        setButtonText(ResourceHelper.getStringValue(R.string.discover_channels_text));
    }
}
