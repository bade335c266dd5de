/*
 * Draws a single bitmap as a Drawable, stretching it into the drawable's bounds, and reports the
 * bitmap's pixel size as both intrinsic and minimum size. Alpha and color filter changes go to the
 * one Paint that every draw uses.
 */
package com.talronix.pepoandroid.customview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BitmapBackedDrawable extends Drawable {

    protected Bitmap bitmap;
    protected Paint paint;
    /**
     * Captured once in the constructor; both stay 0 when the bitmap is null, so layouts size such
     * a drawable as 0 by 0.
     */
    protected int width, height;

    public BitmapBackedDrawable(Bitmap bitmap) {

        this.bitmap = bitmap;

        if (this.bitmap != null) {
            width = this.bitmap.getWidth();
            height = this.bitmap.getHeight();
        } else {
            width = 0;
            height = 0;
        }

        paint = new Paint();
        // Dithering and bitmap filtering smooth the result when draw scales the bitmap to the
        // bounds.
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // A null or recycled bitmap draws nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            Rect boundsDest = getBounds();
            // Empty bounds, for example before setBounds is called, fall back to drawing at
            // natural size from the canvas origin.
            if (!boundsDest.isEmpty()) {
                canvas.drawBitmap(bitmap, null, boundsDest, paint);
            } else {
                canvas.drawBitmap(bitmap, 0, 0, paint);
            }
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getMinimumWidth() {
        return width;
    }

    @Override
    public int getMinimumHeight() {
        return height;
    }
}
