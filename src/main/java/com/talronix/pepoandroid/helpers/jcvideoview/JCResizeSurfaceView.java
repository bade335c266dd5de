/*
 * Sizes a SurfaceView to the aspect ratio of the current video, read from the VideoPlayer
 * singleton, within the limits the parent gives. Until that video size is known, it falls back to
 * the default size logic.
 */
package com.talronix.pepoandroid.helpers.jcvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class JCResizeSurfaceView extends SurfaceView {

  public JCResizeSurfaceView(Context context) {
    super(context);
  }

  public JCResizeSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Read again on every measure, so a new video size applies on the next layout pass.
    int width = VideoPlayer.getInstance().videoWidth;
    int height = VideoPlayer.getInstance().videoHeight;

    // Used as-is when the video size is zero or unknown.
    int w = getDefaultSize(width, widthMeasureSpec);
    int h = getDefaultSize(height, heightMeasureSpec);
    if (width > 0 && height > 0) {

      int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

      // Compares the ratios by cross-multiplying and shrinks the side that is too long. For
      // example, a 1920x1080 video in an exact 1080x1080 spec gives 1920*1080 > 1080*1080, so h =
      // 1080*1080/1920 = 607 after integer division.
      if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
        w = widthSpecSize;
        h = heightSpecSize;

        if (width * h < w * height) {
          w = h * width / height;
        } else if (width * h > w * height) {
          h = w * height / width;
        }
      } else if (widthSpecMode == MeasureSpec.EXACTLY) {
        w = widthSpecSize;
        h = w * height / width;

        if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
          h = heightSpecSize;
        }
      } else if (heightSpecMode == MeasureSpec.EXACTLY) {
        h = heightSpecSize;
        w = h * width / height;

        if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
          w = widthSpecSize;
        }
      } else {
        w = width;
        h = height;
        if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
          h = heightSpecSize;
          w = h * width / height;
        }
        if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
          w = widthSpecSize;
          h = w * height / width;
        }
      }
    }

    setMeasuredDimension(w, h);
  }
}
