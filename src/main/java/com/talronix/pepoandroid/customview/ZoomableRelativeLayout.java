/*
 * A RelativeLayout that draws its children scaled around a pivot point. zoomBy multiplies the
 * scale and moves the pivot, and applyZoom sets both outright. Neither limits the scale, so
 * animateToScaleBounds is called afterwards to animate it back into the 0.5 to 1 range.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout {

    float scale = 1;
    float pivotX;
    float pivotY;
    float minScale = 0.5f;
    float maxScale = 1f;

    public ZoomableRelativeLayout(Context context) {
        super(context);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Only the drawing of children is scaled. The layout's own size and positions are
        // unchanged.
        canvas.scale(scale, scale, pivotX, pivotY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public void applyZoom(float newScale, float pivotX, float pivotY) {
        scale = newScale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        invalidate();
    }

    public void zoomBy(float factor, float focusX, float focusY) {

        scale *= factor;
        if(factor >= 1f) {
            // Zooming in moves the pivot toward the focus by 1 - 1/factor. With factor 2, pivot 0
            // and focus 100, the pivot becomes 50.
            pivotX += (focusX - pivotX) * (1f - 1f / factor);
            pivotY += (focusY - pivotY) * (1f - 1f / factor);
        } else {
            // when zooming out, move the pivot towards the view's center
            focusX = getWidth() / 2;
            focusY = getHeight() / 2;
            pivotX += (focusX - pivotX) * (1f - factor);
            pivotY += (focusY - pivotY) * (1f - factor);
        }
        invalidate();
    }

    public void animateToScaleBounds() {

        // Over 300 ms, the scale is eased from its current value to whichever bound it crossed,
        // keeping the current pivot. Nothing runs when the scale is already between minScale and
        // maxScale.
        if (scale < minScale) {
            final float startScale = scale;
            Animation mAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    applyZoom(startScale + (minScale - startScale) * interpolatedTime, pivotX, pivotY);
                }
            };
            mAnimation.setDuration(300);
            startAnimation(mAnimation);
        } else if(scale > maxScale) {
            final float startScale = scale;
            Animation mAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    applyZoom(startScale + (maxScale - startScale) * interpolatedTime, pivotX, pivotY);
                }
            };
            mAnimation.setDuration(300);
            startAnimation(mAnimation);
        }
    }

}
