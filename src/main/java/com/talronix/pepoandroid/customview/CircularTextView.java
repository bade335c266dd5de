/*
 * Draws a text view as a round badge. onMeasure squares the view to the larger of the text's
 * measured width and height. onDraw then fills a circle in that square before the superclass draws
 * the text on top.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.talronix.production.R;

/**
 * A count badge: the text centred on a filled circle as wide as the longer side of the text.
 */
public class CircularTextView extends TextView {

    /**
     * Anti-aliased so the circle's edge is smooth; its colour is set once in the constructor.
     */
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularTextView(Context context) {
        this(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain into this one, so every way of creating the view gets the red
     * fill, white text and centred gravity.
     */
    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.pepo_red));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: text measured 30 by 20 pixels gives a 30 by 30 view, and centred gravity keeps
        // the text in the middle.
        int side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Taking the smaller side keeps the circle inside the view if a parent forces a non-square
        // size: 40 by 30 gives radius 15 centred at (20, 15).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        // The circle must be drawn before the superclass call, or it would cover the text.
        super.onDraw(canvas);
    }
}
