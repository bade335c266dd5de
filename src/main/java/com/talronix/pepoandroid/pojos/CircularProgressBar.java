/*
 * Draws a ProgressBar as a ring: a full background circle, then a clockwise arc from the top sized
 * by progress over max, and optionally a cross bitmap centred inside. The constructors load the
 * bitmap and a circle drawable from application resources, then read styled attributes for colors,
 * shadow and stroke width. onMeasure forces a square size and sets the arc bounds that onDraw
 * uses, so drawing depends on a measure pass having run first.
 */
package com.talronix.pepoandroid.pojos;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.production.R;

public class CircularProgressBar extends ProgressBar {
    private int strokeWidth = 6;
    private final RectF arcBounds = new RectF();
    private final Paint progressPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private boolean shadowEnabled = true, drawableVisible = true;
    private int shadowColor = 0;
    Bitmap crossBitmap ;
    private Drawable circleBackground ;

    public CircularProgressBar(Context context) {
        super(context);
        crossBitmap = BitmapFactory.decodeResource(AppGlobals.application.getResources(), R.drawable.cross_button);
        circleBackground = ContextCompat.getDrawable(AppGlobals.application, R.drawable.black_50t_solid_circle);
        initAttributes(null, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        crossBitmap = BitmapFactory.decodeResource(AppGlobals.application.getResources(), R.drawable.cross_button);
        circleBackground = ContextCompat.getDrawable(AppGlobals.application, R.drawable.black_50t_solid_circle);
        initAttributes(attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        crossBitmap = BitmapFactory.decodeResource(AppGlobals.application.getResources(), R.drawable.cross_button);
        circleBackground = ContextCompat.getDrawable(AppGlobals.application, R.drawable.black_50t_solid_circle);
        initAttributes(attrs, defStyleAttr);
    }

    /**
     * Turns on a software layer (type 1), which setShadowLayer needs in order to draw shadows on
     * arcs. Indices 0 to 3 are read as the shadow flag, progress color, background color and
     * stroke width, defaulting to true, the resource colors and 6.
     */
    public void initAttributes(AttributeSet attrs, int defStyleAttr) {
        setLayerType(1, null);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyleAttr, 0);
        Resources res = getResources();
        shadowEnabled = typedArray.getBoolean(0, true);
        String color = typedArray.getString(1);
        if (color == null) {
            progressPaint.setColor(res.getColor(R.color.circular_progress_default_progress));
        } else {
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as
            // an unknown color name.
            progressPaint.setColor(Color.parseColor(color));
        }
        color = typedArray.getString(2);
        if (color == null) {
            backgroundPaint.setColor(res.getColor(R.color.circular_progress_default_background));
        } else {
            backgroundPaint.setColor(Color.parseColor(color));
        }
        this.strokeWidth = typedArray.getInt(3, 6);
        typedArray.recycle();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, 0, 360, false, backgroundPaint);
        int currentProgress = getProgress();
        float angle = 0;
        // For example, progress 25 with max 100 gives 90 degrees, drawn clockwise from 270 (the
        // top) to the right-hand side. A max of 0 leaves the angle at 0 instead of dividing by
        // zero.
        if (getMax() > 0) angle = ((float) currentProgress / getMax()) * 360;
        if (shadowEnabled) {
            this.progressPaint.setShadowLayer(3, 0, 1, shadowColor);
        }
        canvas.drawArc(arcBounds, 270, angle, false, progressPaint);
        if (drawableVisible) {
            // Scales the cross to the ring's diameter, since the measured width is the diameter
            // plus 12. The scaled bitmap replaces the field, so each draw scales the previous
            // result; it is then centred in the view.
            crossBitmap = BitmapUtils.scaleDown(crossBitmap, this.getMeasuredWidth() - 12);
            int x = (getMeasuredWidth() - crossBitmap.getWidth())/2;
            int y = (getMeasuredHeight() - crossBitmap.getHeight())/2;
            canvas.drawBitmap(crossBitmap, x, y, new Paint());
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);
        // Takes the smaller of the two sizes and adds a 6-pixel margin on every side so the stroke
        // is not clipped. For example, 100 by 80 gives a 92 by 92 view with the arc in the box
        // from 6 to 86.
        setMeasuredDimension(min + 12, min + 12);
        arcBounds.set(6, 6, 6 + min, 6 + min);
    }

    @Override
    public synchronized void setProgress(int i) {
        super.setProgress(i);
        Log.d(getClass().getName(), "Setting Progress::"+i);
        this.invalidate();
    }


    public synchronized void setHasShadow(boolean enable) {
        this.shadowEnabled = enable;
        this.invalidate();
    }

    public synchronized void setShadow(int shadowColor) {
        this.shadowColor = shadowColor;
        this.invalidate();
    }

    public boolean getHasShadow() {
        return this.shadowEnabled;
    }

    /**
     * Does not invalidate, so the change appears only on the next redraw.
     */
    public void setShowDrawable(boolean show) {
        this.drawableVisible = show;
    }
}
