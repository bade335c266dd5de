/*
 * Configures the empty-state view for having no secret channel: a 30sp title entirely in the
 * semibold font, no subtitle, no body, the activity-feed graphic and the create-secret-channel
 * button. The constructor is private and runs initView right after the base constructor, so create
 * is the only way to obtain an instance.
 */
package com.talronix.pepoandroid.customview.emptystate;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.production.R;

public class SecretChannelEmptyView extends EmptyView {

    private SecretChannelEmptyView(Context context) {
        super(context);
        initView();
    }

    public static EmptyView create(Context context) {
        return new SecretChannelEmptyView(context);
    }

    @Override
    protected void initView() {
        super.initView();

        SpannableString spanText = new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_secret_heading));

        Typeface typefaceSemiBold = TypefaceLoader.getTypeface(MyApplication.getInstance().getApplicationContext(), "fonts/" + "SourceSansPro-Semibold" + ".ttf");
        spanText.setSpan(new CustomTypefaceSpan("", typefaceSemiBold), 0, spanText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        setTitle(spanText);
        setTitleTextSize(30f);
        setSubtitle("");
        setImage(ResourceHelper.getDrawableValue(R.drawable.empty_activity_feed));
        // An empty body makes setBody collapse the body text with GONE.
        setBody((CharSequence) "");
        // Choosing the channel button hides the regular action button.
        setChannelButtonText(ResourceHelper.getStringValue(R.string.create_secret_channel_text));
    }
}
