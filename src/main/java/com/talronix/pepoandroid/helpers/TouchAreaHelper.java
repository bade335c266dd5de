package com.talronix.pepoandroid.helpers;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

/**
 * Enlarges a small view's touch target through a TouchDelegate on its parent.
 */
public class TouchAreaHelper {

    /**
     * Grows the hit area by extraDp on every side, once the parent has laid out.
     */
    public static void expandTouchArea(final ImageView view, final int extraDp) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                int extra = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraDp,
                        view.getResources().getDisplayMetrics());
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.top -= extra;
                rect.bottom += extra;
                rect.left -= extra;
                rect.right += extra;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
}
