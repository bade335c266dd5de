package com.talronix.pepoandroid.customview;

import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talronix.production.R;

/**
 * Snackbar with a custom failure layout. Build it only through make. setText returns this so
 * calls can be chained.
 */
public class FailureSnackbar extends BaseTransientBottomBar<FailureSnackbar> {
    private FailureSnackbar(ViewGroup parent, View content, SnackbarAnimationCallback snackbarAnimationCallback) {
        super(parent, content, snackbarAnimationCallback);
    }

    public static FailureSnackbar make (ViewGroup parent, int duration) {

        SnackbarAnimationCallback snackbarAnimationCallback;
        FailureSnackbar snackbar;

        // attachToRoot is false, so parent supplies only the layout parameters here.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.failure_snackbar_view, parent, false);
        snackbarAnimationCallback = new SnackbarAnimationCallback(view);

        snackbar = new FailureSnackbar(parent, view, snackbarAnimationCallback);

        snackbar.getView().setPadding(0, 0, 0, 0);
        snackbar.setDuration(duration);
        return snackbar;
    }

    public FailureSnackbar setText(CharSequence message) {
        // Needs R.id.snackbar_text to exist in failure_snackbar_view, or setText throws.
        final TextView textView = (TextView) getView().findViewById(R.id.snackbar_text);
        textView.setText(message);
        return this;
    }

    private static class SnackbarAnimationCallback implements BaseTransientBottomBar.ContentViewCallback {
        private View view;

        SnackbarAnimationCallback(View view) {
            this.view = view;
        }

        /**
         * animateContentIn and animateContentOut mirror each other: In starts the view at 0.0f
         * and targets 1.0f, and Out does the reverse. Both pass on the given duration and delay.
         */
        @Override
        public void animateContentIn(int delay, int duration) {
            ViewCompat.setAlpha(view, 0.0f);
            ViewCompat.animate(view)
                    .alpha(1.0f)
                    .setDuration(duration)
                    .setStartDelay(delay);
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            ViewCompat.setAlpha(view, 1.0f);
            ViewCompat.animate(view)
                    .alpha(0.0f)
                    .setDuration(duration)
                    .setStartDelay(delay);
        }
    }
}
