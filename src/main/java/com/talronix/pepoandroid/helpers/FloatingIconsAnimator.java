/*
 * Plays a burst animation inside a FrameLayout: 50 copies of one icon are added near the bottom at
 * a horizontal offset from a given screen x. After a random delay, each copy fades out while
 * moving up and sideways, then removes itself from the container. The container's absolute
 * position is read once at construction, and each view is handed to its own delayed Runnable.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.util.Random;

public class FloatingIconsAnimator {

    /**
     * Holds a span and base pair for random pixel or millisecond values.
     */
    public class RandomRange {
        int span;
        int base;

        public RandomRange(int span, int base) {
            this.span = span;
            this.base = base;
        }

        /**
         * Gives a value from base to base+span-1; span must be positive or nextInt throws.
         * delayRange therefore yields 50 to 2049 ms.
         */
        public int nextValue() {
            return new Random().nextInt(span) + base;
        }
    }

    private final Context context;
    private final FrameLayout container;
    /**
     * startX is an absolute screen x; startY is stored but not read in the code here.
     */
    private int startX, startY;
    private int containerLeft, containerTop;
    private RandomRange driftRange;
    private RandomRange delayRange;
    private int iconRes;

    public FloatingIconsAnimator(int iconRes, final Context context, final FrameLayout container, int startX, int startY) {
        this.iconRes = iconRes;
        this.context = context;
        this.container = container;
        this.startX = startX;
        this.startY = startY;
        // Captured once, so a container that moves after construction makes the icons' offsets
        // stale.
        containerLeft = CommonUtils.getAbsoluteLeft(container);
        containerTop = CommonUtils.getAbsoluteTop(container);
        // Drift is at least dp_10 and below dp_10 + dp_20 pixels, with the sign chosen per icon in
        // launchIcons.
        driftRange = new RandomRange((int)context.getResources().getDimension(R.dimen.dp_20), (int)context.getResources().getDimension(R.dimen.dp_10));
        delayRange = new RandomRange(2000, 50);
    }

    /**
     * Must run on a thread with a Looper, since each icon's delay uses a Handler bound to the
     * calling thread.
     */
    public void launchIcons() {
        final int iconCount = 50;
        for (int i = 0; i < iconCount; i++) {
            final ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams iP = new FrameLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.dp_30), (int)context.getResources().getDimension(R.dimen.dp_30));
            // With startX 300, containerLeft 40 and dp_30 at 90 px, the margin is 350; Math.abs
            // keeps it non-negative.
            iP.leftMargin = Math.abs(startX - containerLeft + (int) context.getResources().getDimension(R.dimen.dp_30));
            iP.bottomMargin = (int)context.getResources().getDimension(R.dimen.dp_10);
            iP.gravity = Gravity.BOTTOM;
            icon.setLayoutParams(iP);
            icon.setBackground(null);
            // Inserting at index i puts the icons ahead of the container's existing children, so
            // they draw beneath them.
            container.addView(icon, i);
            final int[] location = new int[2];
            // The container's screen y sets the rise: a container whose top is 600 px down the
            // screen lifts each icon by 600 px.
            container.getLocationOnScreen(location);
            int translationX = driftRange.nextValue();
            // Even-indexed icons drift left and odd ones drift right, which spreads the burst both
            // ways.
            if (i % 2 == 0) {
                translationX = -translationX;
            }
            final int finalTranslationX = translationX;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    icon.animate()
                            .alpha(0f)
                            .translationY(-location[1])
                            .translationX(finalTranslationX)
                            .setDuration(1000L)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // Each icon removes itself when its fade ends, so repeated
                                    // launches do not pile up views.
                                    container.removeView(icon);
                                }
                            })
                            .start();
                }
            }, delayRange.nextValue());
        }
    }
}
