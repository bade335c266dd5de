/*
 * Fills a BaseTransientBottomBar with the success layout. make inflates the layout and passes it
 * in with a callback that fades the content, using the delay and duration the bar gives it. make
 * then sets the duration. setText writes into snackbar_text in the bar's view.
 */
package com.talronix.pepoandroid.customview;

import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talronix.production.R;

/**
 * Snackbar with the success layout (the green counterpart of FailureSnackbar). Build it only
 * through make.
 */
public class SuccessSnackbar extends BaseTransientBottomBar<SuccessSnackbar> {

    /**
     * Private, so make is the only way to set up the layout and fade callback.
     */
    private SuccessSnackbar(ViewGroup parent, View content, ContentViewCallback callback) {
        super(parent, content, callback);
    }

    public static SuccessSnackbar make(ViewGroup parent, int duration) {
        // Not attached to the parent here; the bar places the content itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.success_snackbar_view, parent, false);
        SuccessSnackbar snackbar = new SuccessSnackbar(parent, view, new ContentViewCallback() {
            @Override
            public void animateContentIn(int delay, int duration) {
                // Starting at fully transparent makes the fade-in begin at zero every time.
                ViewCompat.setAlpha(view, 0.0f);
                ViewCompat.animate(view).alpha(1.0f).setDuration(duration).setStartDelay(delay);
            }

            @Override
            public void animateContentOut(int delay, int duration) {
                // The fade-out starts from fully opaque, even if an earlier fade left the view
                // part-way.
                ViewCompat.setAlpha(view, 1.0f);
                ViewCompat.animate(view).alpha(0.0f).setDuration(duration).setStartDelay(delay);
            }
        });
        // Clears padding on the bar's view so the inflated layout reaches its edges.
        snackbar.getView().setPadding(0, 0, 0, 0);
        snackbar.setDuration(duration);
        return snackbar;
    }

    /**
     * Returns the same bar so calls can be chained after make.
     */
    public SuccessSnackbar setText(String message) {
        ((TextView) getView().findViewById(R.id.snackbar_text)).setText(message);
        return this;
    }
}
