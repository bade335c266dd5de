package com.talronix.pepoandroid.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in at the GPU boundary (registered in robolectric.properties): the served GPUImageView.capture() reads the
 * rendered frame back on the GL thread with a native call, and under Robolectric no GL thread or GPU runs, so it
 * would wait for ever. Here the frame is what the view shows without the GL filter: the loaded picture fitted
 * into a bitmap of the view's size (blank where no picture was loaded).
 */
@Implements(GPUImageView.class)
public class ShadowGPUImageView extends org.robolectric.shadows.ShadowViewGroup {
    @RealObject private GPUImageView real;

    @Implementation
    protected Bitmap capture() {
        int w = Math.max(1, real.getMeasuredWidth()), h = Math.max(1, real.getMeasuredHeight());
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap picture = ReflectionHelpers.getField(real.getGPUImage(), "currentBitmap");
        if (picture != null) {
            Matrix fit = new Matrix();
            fit.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            new Canvas(frame).drawBitmap(picture, fit, null);
        }
        return frame;
    }
}
