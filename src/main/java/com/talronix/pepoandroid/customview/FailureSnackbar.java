package com.talronix.pepoandroid.customview;

import android.support.design.widget.b;
import android.support.v4.view.ah;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talronix.production.R;

/**
 * Snackbar with a custom failure layout. Build it only through make. setText2 returns this so
 * calls can be chained.
 */
public class FailureSnackbar extends b<FailureSnackbar> {
    private FailureSnackbar(ViewGroup parent, View content, SnackbarAnimationCallback snackbarAnimationCallback) {
        super(parent, content, snackbarAnimationCallback);
    }

    public static FailureSnackbar make (ViewGroup parent, int duration) {

        SnackbarAnimationCallback snackbarAnimationCallback;
        FailureSnackbar rootView;

        // attachToRoot is false, so parent supplies only the layout parameters here.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.failure_snackbar_view, parent, false);
        snackbarAnimationCallback = new SnackbarAnimationCallback(view);

        rootView = new FailureSnackbar(parent, view, snackbarAnimationCallback);

        rootView.a().setPadding(0, 0, 0, 0);
        rootView.a(duration);
        return rootView;
    }

    public FailureSnackbar setText2(CharSequence message) {
        // Needs R.id.snackbar_text to exist in failure_snackbar_view, or setText throws.
        final TextView textView = (TextView) a().findViewById(R.id.snackbar_text);
        textView.setText(message);
        return this;
    }

    private static class SnackbarAnimationCallback implements b.c {
        private View view;

        SnackbarAnimationCallback(View view) {
            this.view = view;
        }

        /**
         * a and b mirror each other: a starts the view at 0.0f and targets 1.0f, and b does the
         * reverse. Both pass on the given duration and event.
         */
        @Override
        public void a(int event, int switchSnackbarAnimDuration) {
            ah.e(view, 0.0f);
            ah.r(view)
                    .d(1.0f)
                    .a(switchSnackbarAnimDuration)
                    .b(event);
        }

        @Override
        public void b(int event, int switchSnackbarAnimDuration) {
            ah.e(view, 1.0f);
            ah.r(view)
                    .d(0.0f)
                    .a(switchSnackbarAnimDuration)
                    .b(event);
        }
    }
}
