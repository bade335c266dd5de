/*
 * Wraps one Bitmap as a Drawable that draws it unscaled at the canvas origin through a Paint with
 * dithering and bitmap filtering on. The bitmap's size is read once in the constructor and
 * reported as both the intrinsic and the minimum size, and a null bitmap gives 0 by 0. Alpha and
 * color filter changes go to that one Paint, so they apply to every later draw.
 */
package com.talronix.pepoandroid.customview.imagecrop.view.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CropBitmapDrawable extends Drawable {
    //region - members
    protected Bitmap bitmap;
    protected Paint paint;
    /**
     * Set only in the constructor, so a subclass that replaces bitmap must update these too.
     */
    protected int width;
    protected int height;
    //endregion

    //region - constructor
    public CropBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        if(this.bitmap != null){
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }else{
            this.width = 0;
            this.height = 0;
        }

        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }
    //endregion

    //region - overrided methods
    @Override
    public void draw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so a recycled or null bitmap draws nothing.
        if(bitmap != null && ! bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public int getOpacity() {
        // Always reports translucent, whatever the bitmap holds, so content behind it is still
        // drawn.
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
    //endregion

    //region - getters
    public Bitmap getBitmap() {
        return bitmap;
    }
    //endregion
}
