/*
 * Draws a set of colors as equal cells across the width (orientation 0) or down the height (any
 * other value), and lets a touch pick one of them. The chosen color's cell is painted at full
 * thickness, while every other cell is inset by a margin of 8% of the cross-axis size. Cell size
 * depends on both the view size and the number of colors, so onSizeChanged and setColors each
 * recompute it. Every selection change goes through setSelectedColor, which redraws and notifies
 * the listener, and SavedState keeps the selection across instance-state saves.
 */
package com.talronix.pepoandroid.helpers.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talronix.production.R;

/**
 * A simple view that shows a row (or column) of color swatches that the user
 * can pick between.
 */
public class LineColorPicker extends View {

    /**
     * Colors in display order; setColors stores the caller's array reference.
     */
    int[] colors;
    /**
     * Stays false until a color is chosen, so no cell is highlighted even though selectedColor
     * already holds colors[0].
     */
    boolean selected;
    private int selectedColor;
    private OnColorChangedListener listener;
    private Rect bounds;
    /**
     * Rounded length in pixels of each cell along the main axis; for example, a width of 400 with
     * 5 colors gives 80.
     */
    private int cellSize;
    private Paint paint;
    private int width, height;
    private int orientation;
    /**
     * Set on ACTION_DOWN and cleared on cancel or outside, so ACTION_UP calls performClick only
     * for a gesture that started on this view.
     */
    private boolean touchDown;

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Outside edit mode, a one-element array keeps colors[0] valid until the colors attribute
        // or setColors supplies the real palette.
        if (isInEditMode()) {
            colors = Palette.colors;
        } else {
            colors = new int[1];
        }

        bounds = new Rect();
        selected = false;
        selectedColor = colors[0];
        orientation = 0;
        touchDown = false;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.LineColorPicker, 0, 0);

        try {
            // orientation attribute
            orientation = typedArray.getInteger(R.styleable.LineColorPicker_lcpOrientation, 0);

            // Colors are loaded before the selected index is read, because that index is checked
            // against the loaded array's length.
            if (!isInEditMode()) {
                // colors attribute
                int colorsId = typedArray.getResourceId(R.styleable.LineColorPicker_lcpColors, -1);
                // The default of -1 means the attribute is absent; only a positive resource id is
                // loaded.
                if (colorsId > 0) {
                    setColors(context.getResources()
                            .getIntArray(colorsId));
                }
            }

            // selected position attribute
            int selected = typedArray.getInteger(R.styleable.LineColorPicker_lcpSelectedColorIndex, -1);
            // Keeps setSelectedColorPosition from indexing past the array, since that method does
            // no bounds check of its own.
            if (selected != -1 && selected < (getColors() != null ? getColors().length : 0)) {
                setSelectedColorPosition(selected);
            }
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (orientation == 0) {
            drawHorizontal(canvas);
        } else {
            drawVertical(canvas);
        }
    }

    private void drawVertical(Canvas canvas) {
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = canvas.getWidth();
        bounds.bottom = 0;

        int margin = Math.round(canvas.getWidth() * 0.08f);

        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);

            // Each cell starts where the previous one ended, so cells stack from the top. Because
            // cellSize is rounded, a height of 100 with 3 colors gives cells of 33 that end at 99.
            bounds.top = bounds.bottom;
            bounds.bottom += cellSize;

            // Cells are matched by value, so every cell that holds the selected color is drawn
            // full width.
            if (selected && colors[i] == selectedColor) {
                bounds.left = 0;
                bounds.right = canvas.getWidth();
            } else {
                bounds.left = margin;
                bounds.right = canvas.getWidth() - margin;
            }
            canvas.drawRect(bounds, paint);
        }
    }

    private void drawHorizontal(Canvas canvas) {
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = 0;
        bounds.bottom = canvas.getHeight();

        // For example, a height of 50 gives a margin of round(4.0) = 4. Unselected cells then span
        // y 4 to 46, and the selected cell spans 0 to 50.
        int margin = Math.round(canvas.getHeight() * 0.08f);

        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);

            bounds.left = bounds.right;
            bounds.right += cellSize;

            if (selected && colors[i] == selectedColor) {
                bounds.top = 0;
                bounds.bottom = canvas.getHeight();
            } else {
                bounds.top = margin;
                bounds.bottom = canvas.getHeight() - margin;
            }
            canvas.drawRect(bounds, paint);
        }
    }

    private void notifyListener(int color) {
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // MOVE and UP both select the cell under the finger, so dragging changes the selection as
        // it goes. setSelectedColor ignores repeats, so the listener fires only when the cell
        // under the finger changes.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                break;

            case MotionEvent.ACTION_UP:
                if (hitsCell(event.getX(), event.getY())) {
                    setSelectedColor(colorAt(event.getX(), event.getY()));
                }
                if (touchDown) {
                    performClick();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (hitsCell(event.getX(), event.getY())) {
                    setSelectedColor(colorAt(event.getX(), event.getY()));
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                touchDown = false;
                break;
        }
        // Returning true for every event keeps this view receiving the later MOVE and UP events of
        // the gesture.
        return true;
    }

    /**
     * A point exactly on a shared border picks the earlier cell. Points past the last cell return
     * the current selection; touch handling checks hitsCell first, so they select nothing.
     */
    private int colorAt(float x, float y) {
        int start = 0;
        int end = 0;

        if (orientation == 0) {
            for (int i = 0; i < colors.length; i++) {
                end += cellSize;
                // Both bounds are inclusive. With a cellSize of 80, x = 80 matches cell 0 first,
                // so cell 0's color is returned.
                if (start <= x && end >= x) {
                    return colors[i];
                }
                start = end;
            }
        } else {
            for (int i = 0; i < colors.length; i++) {
                end += cellSize;
                if (y >= start && y <= end) {
                    return colors[i];
                }
                start = end;
            }
        }
        return selectedColor;
    }

    private boolean hitsCell(float x, float y) {
        float pos = orientation == 0 ? x : y;
        // Only the main axis is tested, inclusive at both ends. For example, 5 cells of 80 accept
        // any x from 0 to 400, whatever y is.
        return pos >= 0 && pos <= cellSize * colors.length;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        // Only the selection is saved; the colors array is not part of the state.
        ss.selectedColor = selectedColor;
        ss.selected = selected;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that onSaveInstanceState did not produce goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        selectedColor = ss.selectedColor;
        selected = ss.selected;
    }

    @Override
    public boolean performClick() {
        // Called from onTouchEvent on ACTION_UP, so click listeners and accessibility click
        // handling see taps on this view.
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        width = w;
        height = h;
        // Cell size depends on the new width or height, so it must be recomputed before the next
        // draw.
        updateCellSize();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns the currently selected color.
     *
     * @return The currently selected color.
     */
    public int getColor() {
        return selectedColor;
    }

    /**
     * @param color The color to make selected.
     */
    public void setSelectedColor(int color) {
        // A color that is not in the palette is ignored. Re-selecting the current color returns
        // early, so the listener is not notified twice.
        if (!containsColor(colors, color) || (selected && selectedColor == color)) {
            return;
        }
        selectedColor = color;
        selected = true;

        invalidate();
        notifyListener(color);
    }

    /**
     * Sets the color at the given position as the selected color.
     *
     * @param position The position of the color to set as selected color. Should be >= 0 and <
     *                 {@link #getColors()}.length.
     */
    public void setSelectedColorPosition(int position) {
        // There is no bounds check here: a position outside 0 to length-1 throws
        // ArrayIndexOutOfBoundsException.
        setSelectedColor(colors[position]);
    }

    /**
     * Sets the colors to be shown in the picker. If the currently selected color is not in the set
     * of new colors, then it is changed to the first new color.
     *
     * @param colors The list of new colors.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        // At least one color is required: for an empty array, containsColor returns false and
        // colors[0] throws. The selected flag is left unchanged.
        if (!containsColor(colors, selectedColor)) {
            selectedColor = colors[0];
        }
        updateCellSize();
        invalidate();
    }

    private int updateCellSize() {
        if (orientation == 0) {
            // Multiplying by 1f forces float division before rounding. Before the first layout,
            // width and height are 0, so cellSize is 0.
            cellSize = Math.round((width / (1f * colors.length)));
        } else {
            cellSize = Math.round((height / (1f * colors.length)));
        }
        return cellSize;
    }

    public int[] getColors() {
        return colors;
    }

    private boolean containsColor(int[] colors, int color) {
        boolean found = false;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Parcelable holder for the selection. CREATOR rebuilds it from a Parcel, and the fields must
     * be read back in the same order that writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        int selectedColor;
        boolean selected;
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedColor = in.readInt();
            selected = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selectedColor);
            // The flag is stored as the int 1 or 0, and it reads back as true only for 1.
            dest.writeInt(selected ? 1 : 0);
        }
    }
}
