/*
 * Lays out two small bottom-aligned icons in a horizontal row, featured first and trending second,
 * both created hidden during construction. Callers pass message data through setMessageData, which
 * calls refreshVisibility so each icon shows only when its flag on the data is set, and null data
 * hides both. Sizes and margins are given in dp and turned into pixels with the current display
 * metrics.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.production.R;

/**
 * contains message badging views like trending and featured and placement of these views
 */

public class MessageBadgeView extends LinearLayout {

    ImageView trendingIcon;
    ImageView featuredIcon;

    /**
     * Package-visible, so assigning it without setMessageData leaves the icons stale until
     * refreshVisibility is called.
     */
    BaseMessageData messageData;

    public BaseMessageData getMessageData() {
        return messageData;
    }

    public void setMessageData(BaseMessageData messageData) {
        this.messageData = messageData;
        refreshVisibility();
    }

    public MessageBadgeView(Context context) {
        super(context);
        init();
    }

    public MessageBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        initOrientation();
        // Each addView appends, so calling the featured init first puts the featured icon left of
        // the trending one.
        initFeaturedIcon();
        initTrendingIcon();
    }

    private void initOrientation() {
        this.setOrientation(LinearLayout.HORIZONTAL);
    }

    private void initTrendingIcon() {
        trendingIcon = createIcon(R.drawable.message_trending_icon_yellow);
        // The cast holds because createIcon always attaches LinearLayout.LayoutParams; the fixed
        // size replaces WRAP_CONTENT in place, before addView.
        LayoutParams trendingLayoutParams = (LayoutParams) trendingIcon.getLayoutParams();
        // The trending icon is 9dp wide by 12dp tall, while the featured icon is 12dp square.
        trendingLayoutParams.width = dpToPx(9);
        trendingLayoutParams.height = dpToPx(12);
        addView(trendingIcon);
    }

    private void initFeaturedIcon() {
        featuredIcon = createIcon(R.drawable.message_featured_icon_yellow);
        LayoutParams featuredLayoutParams = (LayoutParams) featuredIcon.getLayoutParams();
        featuredLayoutParams.width = dpToPx(12);
        featuredLayoutParams.height = dpToPx(12);
        addView(featuredIcon);
    }

    private ImageView createIcon(int drawableIcon) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableIcon));

        LayoutParams brandingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every icon, the first included, gets a 5dp left gap from whatever precedes it.
        brandingParams.leftMargin = dpToPx(5);
        brandingParams.gravity = Gravity.BOTTOM;

        imageView.setLayoutParams(brandingParams);
        // Starts GONE so the icon takes no space until refreshVisibility shows it.
        imageView.setVisibility(GONE);
        return imageView;
    }

    /**
     * Each flag is checked on its own, so a message can show one icon, both or neither.
     */
    public void refreshVisibility() {
        if (messageData == null) {
            featuredIcon.setVisibility(GONE);
            trendingIcon.setVisibility(GONE);
        } else {
            if (messageData.isFeatured()) {
                featuredIcon.setVisibility(VISIBLE);
            } else {
                featuredIcon.setVisibility(GONE);
            }

            if (messageData.isTrending()) {
                trendingIcon.setVisibility(VISIBLE);
            } else {
                trendingIcon.setVisibility(GONE);
            }
        }
    }

    private int dpToPx(float dp) {
        // The cast truncates, so 9dp at density 1.5 gives 13.5 and becomes 13 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
