/*
 * Builds an on/off switch from plain views and recolours and moves it to match two flags, checked
 * and active. createToggleView builds the track and knob and sets checked from its argument. Every
 * setter stores its flag and then calls update. update does nothing until a layout exists, so a
 * checked value set earlier is overwritten by the state passed at build time. After a second
 * build, only the newest layout follows the flags.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.talronix.production.R;

/**
 * Builds an on/off switch (a rounded track with a round knob) in a FrameLayout that the caller
 * places and listens to. State 1 draws it on, 0 off. toggleOn/toggleOff slide the knob; check and
 * uncheck set it at once. Inactive (e.g. Facebook not connected) draws the track pale.
 */
public class FacebookToggleView {

    /**
     * Sizes are in dp and are converted to pixels with the screen density.
     */
    private static final int TRACK_WIDTH_DP = 40;
    private static final int TRACK_HEIGHT_DP = 22;
    private static final int KNOB_DP = 18;
    private static final long SLIDE_MILLIS = 150;

    private final Context context;
    private final float density;
    private FrameLayout layout;
    private GradientDrawable track;
    private View knob;
    private boolean checked;
    private boolean active = true;

    public FacebookToggleView(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public FrameLayout createToggleView(int state) {
        layout = new FrameLayout(context);
        track = new GradientDrawable();
        // Half the track height (11dp) as the corner radius makes both ends fully round.
        track.setCornerRadius(TRACK_HEIGHT_DP * density / 2);
        View trackView = new View(context);
        trackView.setBackground(track);
        layout.addView(trackView, new FrameLayout.LayoutParams(dp(TRACK_WIDTH_DP), dp(TRACK_HEIGHT_DP), Gravity.CENTER_VERTICAL));

        GradientDrawable knobShape = new GradientDrawable();
        knobShape.setShape(GradientDrawable.OVAL);
        knobShape.setColor(Color.WHITE);
        knob = new View(context);
        knob.setBackground(knobShape);
        // Centres the knob vertically in the track's gap and uses the same gap on the left: (22 -
        // 18) / 2 = 2dp, which is 4 pixels at density 2.
        int inset = (dp(TRACK_HEIGHT_DP) - dp(KNOB_DP)) / 2;
        FrameLayout.LayoutParams knobParams = new FrameLayout.LayoutParams(dp(KNOB_DP), dp(KNOB_DP), Gravity.CENTER_VERTICAL);
        knobParams.leftMargin = inset;
        layout.addView(knob, knobParams);

        // Any state other than 1, including negative values, builds the switch off.
        checked = state == 1;
        // The starting state is set with no slide.
        update(false);
        return layout;
    }

    public FrameLayout createView(int state) {
        return createToggleView(state);
    }

    /** The layout built last, built now in the given state if there is none. */
    public FrameLayout getToggleLayout(int state) {
        if (layout == null) {
            createToggleView(state);
        }
        return layout;
    }

    public boolean isChecked() {
        return checked;
    }

    public void toggleOn() {
        checked = true;
        update(true);
    }

    public void toggleOff() {
        checked = false;
        update(true);
    }

    public void check() {
        checked = true;
        update(false);
    }

    public void uncheck() {
        checked = false;
        update(false);
    }

    public void setActive() {
        active = true;
        update(false);
    }

    public void setInactive() {
        active = false;
        update(false);
    }

    private void update(boolean animate) {
        if (layout == null) {
            return;
        }
        int color;
        if (!active) {
            // Being inactive overrides the checked colour, so an inactive switch looks the same
            // whether it is on or off.
            color = R.color.color_ace4f7;
        } else {
            color = checked ? R.color.color_3c5a96 : R.color.color_9aaaaa;
        }
        track.setColor(ContextCompat.getColor(context, color));
        // The knob travels the track width minus its height: 40 - 22 = 18dp, from a left edge at
        // 2dp to 20dp, which leaves the same 2dp gap on the right.
        float x = checked ? dp(TRACK_WIDTH_DP) - dp(TRACK_HEIGHT_DP) : 0;
        if (animate) {
            // A new animation replaces any slide still running on the knob, so quick toggles end
            // at the latest state.
            knob.animate().translationX(x).setDuration(SLIDE_MILLIS).start();
        } else {
            knob.setTranslationX(x);
        }
    }

    private int dp(int value) {
        // Truncates: at density 1.5, 22dp becomes 33 pixels and 18dp becomes 27.
        return (int) (value * density);
    }
}
