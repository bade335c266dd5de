/*
 * Provides a reusable empty-state screen: a white panel with an image, a title, an optional
 * subtitle, an optional body and one of two action buttons, all inflated from feed_empty_view.
 * Subclasses construct it and then call initView, which inflates the layout into this view and
 * binds the child views. Every setter writes to those bound views, so none may run before
 * initView. Each setter returns this so a subclass can chain its configuration, and the two
 * buttons share one click listener.
 */
package com.talronix.pepoandroid.customview.emptystate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

public class EmptyView extends RelativeLayout {

    private ImageView imageView;

    private TextView titleView;

    private TextView subtitleView;

    private TextView bodyView;

    private TextView buttonView;

    private TextView channelButtonView;

    /**
     * Nothing is inflated here; the subclass constructor has to call initView itself before any
     * setter, or the view fields stay null.
     */
    public EmptyView(Context context) {
        super(context);
    }

    protected void initView() {

        // Inflating with this as the root attaches the layout's views directly to this
        // RelativeLayout, so the findViewById calls below search them.
        inflate(getContext(), R.layout.feed_empty_view, this);

        setBackgroundColor(ResourceHelper.getColorValue(R.color.white));

        titleView = (TextView) findViewById(R.id.no_feed_error_title);
        subtitleView = (TextView) findViewById(R.id.no_feed_error_subtitle);
        imageView = (ImageView) findViewById(R.id.bubbles_error);
        bodyView = (TextView) findViewById(R.id.no_feed_error_text);
        buttonView = (TextView) findViewById(R.id.no_feed_error_button);
        channelButtonView = (TextView) findViewById(R.id.create_a_channel_button);

    }

    public EmptyView setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    /**
     * The size is read as scaled pixels, so it follows the user's font scale setting.
     */
    public EmptyView setTitleTextSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    public EmptyView setBody(CharSequence body) {
        bodyView.setText(body);

        // Null or empty text collapses the body with GONE so it takes no space; any other text
        // shows it again.
        if (TextUtils.isEmpty(body)) {
            bodyView.setVisibility(GONE);
        } else {
            bodyView.setVisibility(VISIBLE);
        }

        return this;
    }

    public EmptyView setBodyTextSize(float size) {
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    public EmptyView setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        // Same rule as the body: an empty or null subtitle is removed from layout, anything else
        // makes it visible.
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
        }
        return this;
    }

    public EmptyView setImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        return this;
    }

    /**
     * Showing this button hides the channel button, so the later of this and setChannelButtonText
     * decides which of the two is on screen.
     */
    public EmptyView setButtonText(String buttonText) {
        buttonView.setText(buttonText);
        buttonView.setVisibility(VISIBLE);
        channelButtonView.setVisibility(GONE);
        return this;
    }

    public EmptyView setChannelButtonText(String buttonText) {
        channelButtonView.setText(buttonText);
        channelButtonView.setVisibility(VISIBLE);
        buttonView.setVisibility(GONE);
        return this;
    }

    /**
     * Both buttons get the same listener, so a handler that must tell them apart has to check the
     * clicked view it receives.
     */
    public EmptyView setOnButtonClickListener(View.OnClickListener clickListener) {
        buttonView.setOnClickListener(clickListener);
        channelButtonView.setOnClickListener(clickListener);
        return this;
    }

}
