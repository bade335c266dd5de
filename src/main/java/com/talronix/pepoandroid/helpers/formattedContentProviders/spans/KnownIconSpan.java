package com.talronix.pepoandroid.helpers.formattedContentProviders.spans;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;

import com.talronix.pepoandroid.MyApplication;

import java.lang.ref.WeakReference;

/**
 * Inline icon scaled to the height of the current paint's text.
 */
public class KnownIconSpan extends DynamicDrawableSpan {

    // Sample text measured to get the height of the icon.
    public static String MEASURE_TEXT = "|gl|";

    private static boolean DEBUG = false;
    private static String TAG = "KnownIconSpan";

    private Integer resId;

    public void setResId(Integer resId) {
        this.resId = resId;

        // Logic to load and cache drawable ref.
        loadDrawable(resId);
    }

    public KnownIconSpan(int dynamicDrawableVerticalAlignment, Integer resId) {
        super(dynamicDrawableVerticalAlignment);

        setResId(resId);
    }

    protected void loadDrawable(Integer resId) {
        // resId must be non-null because it is unboxed here. The same id is used again whenever
        // the weak reference has been cleared.
        Drawable d = ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), resId.intValue());

        drawableRef = new WeakReference<>(d);
        drawable = d;

    }
    
    private WeakReference<Drawable> drawableRef  = null;
    // Strong reference so the measured drawable survives until it is drawn.
    private Drawable drawable = null;
    @Override
    public Drawable getDrawable() {

        // The drawable is also held strongly, so it stays the same between measure and draw; if
        // missing, it is reloaded from resId.
        if (drawableRef == null || drawableRef.get() == null) {
            loadDrawable(resId);
        }

        Drawable ret = drawableRef.get();
        return ret;
    }

    private Rect textBounds = new Rect();
    @Override
    public int getSize(Paint paint, CharSequence text, int start,
                       int end, Paint.FontMetricsInt fm) {
        // The width from super is kept only when there is no drawable.
        int ret = super.getSize(paint, text, start, end, fm);

        Drawable d = getDrawable();

        if (d == null) {
            if (DEBUG) Log.w(TAG, "getSize :: drawable is null!");
        } else {
            int dHeight = d.getIntrinsicHeight();
            int dWidth = d.getIntrinsicWidth();

            // Scale drawable according to the paint text size.
            paint.getTextBounds(MEASURE_TEXT, 0, MEASURE_TEXT.length(), textBounds);
            int txtHeight = textBounds.height();
            // Keeps the aspect ratio, e.g. a 48x24 drawable with 16 px text height gives width 32.
            int spanWidth = (dWidth * txtHeight) / dHeight;

            if (DEBUG) Log.i(TAG, "===========Setting drawable bounds::\n this = " + this + "\n text = " + text +
                    "\n\t dWidth = " + dWidth + "\n\t dHeight = " + dHeight + "\n\t spanHeight = " + txtHeight + " <--- This matters" +
                    "\n\t spanWidth = " + spanWidth + " <--- This matters"
            );

            // Bounds are set here, so the drawn size follows the paint of the latest measure.
            d.setBounds(0, 0, spanWidth, txtHeight);
            ret = spanWidth;
        }


        return ret;
    }

}
