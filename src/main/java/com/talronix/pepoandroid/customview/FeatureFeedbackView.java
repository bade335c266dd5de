/*
 * Builds a banner with a centred label in the constructor. show makes the banner visible and
 * schedules it to hide after two seconds, and every call to show restarts that wait.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talronix.production.R;

/**
 * The "Featured" banner shown for a moment after a message is featured.
 */
public class FeatureFeedbackView extends FrameLayout {

    /**
     * Two seconds.
     */
    private static final long SHOW_MILLIS = 2000;

    /**
     * One Runnable kept in a field, so show can remove exactly the pending hide.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public FeatureFeedbackView(Context context) {
        this(context, null);
    }

    public FeatureFeedbackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeatureFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextView text = new TextView(context);
        text.setText(R.string.featured);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ContextCompat.getColor(context, R.color.white));
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        setBackgroundColor(ContextCompat.getColor(context, R.color.pepo_green));
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        // Without this, an earlier hide would fire too early: with show at 0 ms and again at 1500
        // ms, the banner hides at 3500 ms rather than 2000 ms.
        removeCallbacks(hide);
        setVisibility(VISIBLE);
        postDelayed(hide, SHOW_MILLIS);
    }
}
