package com.talronix.pepoandroid.customview.imagecrop.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A cover image cropper: the crop window is the whole view, so the user drags the image to choose
 * the part the view shows ("drag to reposition"). The touch listener hears each move; the single
 * tap listener hears taps.
 */
public class ImageRectCropView extends ImageCropView {

    /** Hears that the user moved the image. */
    public interface TouchListener {
        void onTouched();
    }

    public interface SingleTapListener {
        void onSingleTap();
    }

    /**
     * The croppers' listener: a move reports that the crop area changed and that the drag hint
     * (or drag text) can go; each screen takes the calls it needs.
     */
    public interface CropTouchListener2 extends TouchListener {
        @Override
        default void onTouched() {
            onCropAreaChanged();
            hideDragHint();
            hideDragText();
        }

        default void onCropAreaChanged() {
        }

        default void hideDragHint() {
        }

        default void hideDragText() {
        }
    }

    private TouchListener mTouchListener;
    private SingleTapListener singleTapListener;

    public ImageRectCropView(Context context) {
        super(context);
    }

    public ImageRectCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageRectCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setmTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    public void setSingleTapListener(SingleTapListener listener) {
        singleTapListener = listener;
    }

    @Override
    protected void computeCropRect(int width, int height, RectF out) {
        out.set(0, 0, width, height);
    }

    @Override
    protected void onCropAreaMoved() {
        if (mTouchListener != null) {
            mTouchListener.onTouched();
        }
    }

    @Override
    protected void onSingleTap() {
        if (singleTapListener != null) {
            singleTapListener.onSingleTap();
        }
    }
}
