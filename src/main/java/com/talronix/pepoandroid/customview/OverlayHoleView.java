/*
 * View that fills its whole canvas with the black_overlay colour, except for a centred rectangular
 * hole of a given size. Each draw rebuilds an inverse-fill path around the hole and clips to it
 * before filling the colour.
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

public class OverlayHoleView extends View {

    private Paint fillPaint;
    private Paint strokePaint;
    private Path holePath = new Path();
    /**
     * Default size is the screen width with a 150:360 height; for example, 720 gives 300. The
     * constructor replaces both values.
     */
    private int holeWidth = AppGlobals.screenWidthPx, holeHeight = (int) (holeWidth * 150f / 360f);

    public OverlayHoleView(Context context, int holeWidth, int holeHeight) {
        super(context);
        initPaints();
        this.holeWidth = holeWidth;
        this.holeHeight = holeHeight;
    }


    private void initPaints() {

        fillPaint = new Paint();
        fillPaint.setColor(Color.TRANSPARENT);
        fillPaint.setStrokeWidth(10);

        strokePaint = new Paint();
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setStrokeWidth(10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        holePath.reset();

        // Centres the hole; for example, a canvas 1080 wide with a hole 900 wide gives left 90 and
        // right 990.
        int holeLeft = (canvas.getWidth() - holeWidth) / 2;
        int holeTop = (canvas.getHeight() - holeHeight) / 2;

        int holeRight = holeLeft + holeWidth;
        int holeBottom = holeTop + holeHeight;

        holePath.addRect(holeLeft, holeTop, holeRight, holeBottom, Path.Direction.CW);
        // The inverse fill makes the path cover everything outside the rectangle, so clipping to
        // it leaves the hole undrawn.
        holePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        canvas.drawRect(holeLeft, holeTop, holeRight, holeBottom, fillPaint);
        canvas.drawPath(holePath, strokePaint);

        canvas.clipPath(holePath);
        canvas.drawColor(AppGlobals.application.getResources().getColor(R.color.black_overlay));
    }
}
