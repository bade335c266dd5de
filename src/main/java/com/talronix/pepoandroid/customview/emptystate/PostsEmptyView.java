/*
 * Configures the empty-state view for a user with no posts: the my-post heading at its layout
 * size, no subtitle, the activity-feed graphic, a body reusing the my-channels strings with a
 * semibold first line, and the discover-channels button. Instances are made only by create, which
 * calls the private constructor that runs initView.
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

public class PostsEmptyView extends EmptyView {

    private PostsEmptyView(Context context) {
        super(context);
        initView();
    }

    public static EmptyView create(Context context) {
        return new PostsEmptyView(context);
    }

    @Override
    protected void initView() {
        super.initView();

        setTitle(new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_mypost_heading)));
        // An empty subtitle collapses that row.
        setSubtitle("");
        setImage(ResourceHelper.getDrawableValue(R.drawable.empty_activity_feed));

        SpannableString spanText = new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_my_channels_span_msg));
        Typeface typefaceSemiBold = TypefaceLoader.getTypeface(MyApplication.getInstance().getApplicationContext(), "fonts/" + "SourceSansPro-Semibold" + ".ttf");
        // The span covers the whole phrase, so after concatenation only the first body line is
        // semibold.
        spanText.setSpan(new CustomTypefaceSpan("", typefaceSemiBold), 0, spanText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        setBody(TextUtils.concat(spanText, " \n", ResourceHelper.getStringValue(R.string.empty_page_my_channel_msg)));
        // Selecting the regular button hides the channel button.
        setButtonText(ResourceHelper.getStringValue(R.string.discover_channels_text));
    }
}
