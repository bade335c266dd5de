/*
 * Dims the whole view except a centred clear circle of the given radius. Each draw rebuilds a
 * circle path with an inverse fill, clips the canvas to the area outside the circle and fills that
 * area with the overlay colour.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

public class CircleOverlayView extends View {

    private Path clipPath = new Path();
    private Paint circlePaint, pathPaint;
    /**
     * The constructor always overwrites this default with its radius argument.
     */
    private int radius = AppGlobals.screenWidthPx/2;

    public CircleOverlayView(Context context, int radius) {
        super(context);
        initPaints();
        this.radius = radius;
    }

    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setColor(Color.TRANSPARENT);
        circlePaint.setStrokeWidth(10);

        pathPaint = new Paint();
        pathPaint.setColor(Color.TRANSPARENT);
        pathPaint.setStrokeWidth(10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        clipPath.reset();
        clipPath.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, Path.Direction.CW);
        // The inverse fill makes the path cover everything outside the circle, so clipPath keeps
        // only that outer area.
        clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, circlePaint);
        canvas.drawPath(clipPath, pathPaint);
        canvas.clipPath(clipPath);
        canvas.drawColor(AppGlobals.application.getResources().getColor(R.color.black_overlay));
    }
}
