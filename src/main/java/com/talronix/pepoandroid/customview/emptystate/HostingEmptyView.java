/*
 * Configures the empty-state view for a user with no hosted channel: a title whose trailing phrase
 * is semibold, no subtitle, a hosting graphic, a smaller body and the create-channel button. The
 * constructor is private, so instances come only from create. The constructor calls initView right
 * after the base constructor, which must inflate the layout before any setter runs.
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

public class HostingEmptyView extends EmptyView {

    private HostingEmptyView(Context context) {
        super(context);
        initView();
    }

    public static EmptyView create(Context context) {
        return new HostingEmptyView(context);
    }

    @Override
    protected void initView() {
        super.initView();

        String titleMsg = ResourceHelper.getStringValue(R.string.empty_page_hosting_heading);
        SpannableString spanText = new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_hosting_span_heading));

        Typeface typefaceSemiBold = TypefaceLoader.getTypeface(MyApplication.getInstance().getApplicationContext(), "fonts/" + "SourceSansPro-Semibold" + ".ttf");
        spanText.setSpan(new CustomTypefaceSpan("", typefaceSemiBold), 0, spanText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The title is the plain heading, a space, then the semibold phrase, shown at 16sp by the
        // next call.
        setTitle(TextUtils.concat(titleMsg, " ", spanText));
        setTitleTextSize(16f);
        // An empty subtitle makes setSubtitle collapse that row instead of leaving a blank line.
        setSubtitle("");
        setImage(ResourceHelper.getDrawableValue(R.drawable.empty_hosting_graphic));
        setBody(new SpannableString(ResourceHelper.getStringValue(R.string.empty_page_hosting_msg)));
        setBodyTextSize(13f);
        // Choosing the channel button hides the regular action button.
        setChannelButtonText(ResourceHelper.getStringValue(R.string.create_your_channel_text));
    }
}
