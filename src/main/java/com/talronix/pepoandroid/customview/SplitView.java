/*
 * Vertical split layout whose primary and secondary children are named by required XML attributes
 * and resized by dragging a separate handle view. Touches on the handle move the primary's fixed
 * height with the finger. On release, a short tap toggles; otherwise the primary either expands to
 * fill the layout in fullscreen or collapses back to its minimum height. The PanelListener hears
 * of height changes and of expand and collapse, and two caller-supplied view lists are shown or
 * hidden on each switch. The handle, listener and minimum height are set from code.
 */
package com.talronix.pepoandroid.customview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SplitView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private int primaryContentId;
    private View primaryContent;

    private int secondaryContentId;
    private View secondaryContent;

    private int primaryContentMinHeight;

    private View handle;
    private long touchDownTime;
    private float touchDownY;
    private boolean dragging;

    private Activity activity;

    private ArrayList<View> collapsedViews = new ArrayList<>();
    private ArrayList<View> expandedViews = new ArrayList<>();

    private SplitView.PanelListener listener;

    private float dragOffset;

    private boolean isOrientationChangeAllowed = false;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an Activity, since expand changes its window flags; any other
        // context throws ClassCastException here.
        activity = (Activity) context;

        TypedArray array = context.obtainStyledAttributes(attrs, com.talronix.production.R.styleable.SplitView);
        // Holds the latest validation failure so the styled attributes are recycled before
        // throwing; if both ids are missing, the secondaryContent message is the one thrown.
        IllegalArgumentException exception = null;
        primaryContentId = array.getResourceId(1, 0);
        if (primaryContentId == 0) {
            String attrName = "primaryContent";
            exception = new IllegalArgumentException(array.getPositionDescription() + ": The required attribute " + attrName + " must refer to a valid child view.");
        }

        secondaryContentId = array.getResourceId(2, 0);
        if (secondaryContentId == 0) {
            String attrName = "secondaryContent";
            exception = new IllegalArgumentException(array.getPositionDescription() + ": The required attribute " + attrName + " must refer to a valid child view.");
        }

        array.recycle();
        if (exception != null)
            throw exception;

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Ids resolve only after inflation; a missing child stops inflation with a
        // RuntimeException naming the expected id.
        primaryContent = findViewById(primaryContentId);
        if (primaryContent == null) {
            String name = getResources().getResourceEntryName(primaryContentId);
            throw new RuntimeException("Your Panel must have a child View whose id attribute is 'R.id." + name + "'");
        }

        secondaryContent = findViewById(secondaryContentId);
        if (secondaryContent == null) {
            String name = getResources().getResourceEntryName(secondaryContentId);
            throw new RuntimeException("Your Panel must have a child View whose id attribute is 'R.id." + name + "'");
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        boolean processed = false;

        if (v == handle) {
            processed = true;

            // dragOffset is the distance between the finger and the primary's height, so each move
            // maps the finger to a new height. Touching at raw y 800 with primary height 600 gives
            // offset 200, and moving to 900 requests height 700.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownTime = SystemClock.elapsedRealtime();

                touchDownY = e.getRawY();
                dragOffset = touchDownY - getPrimaryContentHeight();
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                // A release within 10 pixels of the touch-down point and under 200 ms counts as a
                // tap and toggles. Otherwise dragging, set on each move, decides: a finger last
                // seen below its start expands, and one at or above it collapses.
                if (touchDownY < e.getRawY() + 10 && touchDownY > e.getRawY() - 10 && SystemClock.elapsedRealtime() - touchDownTime < 200)
                    toggle();
                else
                    if (dragging)
                        expand();
                    else
                        collapse();
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                resizePrimary((int)(e.getRawY() - dragOffset));

                dragging = touchDownY < e.getRawY();
            }
        }

        return processed;
    }


    /**
     * Only stores the handle; touches reach onTouch only after attachDragListener registers this
     * view on it.
     */
    public void setmHandle(View handle) {
        this.handle = handle;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    public View getHandle() {
        return handle;
    }

    public int getPrimaryContentHeight() {
        return primaryContent.getMeasuredHeight();
    }

    public void setPrimaryContentMinHeight(int primaryContentMinHeight) {
        this.primaryContentMinHeight = primaryContentMinHeight;
    }

    public void addExpandedView(View expandedView) {
        expandedViews.add(expandedView);
    }

    public void addCollapsedView(View collapsedView) {
        collapsedViews.add(collapsedView);
    }

    public void setIsOrientationChangeAllowed(boolean isOrientationChangeAllowed) {
        this.isOrientationChangeAllowed = isOrientationChangeAllowed;
    }

    /**
     * Clamps the request to between 0 and this layout's measured height. It is then rejected,
     * returning false with nothing changed, if it is under the minimum height or would grow the
     * primary while the secondary has no height. Example: minimum 300 and request 250 gives false.
     */
    private boolean resizePrimary(int requestedHeight) {
        requestedHeight = Math.max(0, requestedHeight);

        requestedHeight = Math.min(requestedHeight, getMeasuredHeight());

        boolean success;
        LayoutParams params = (LinearLayout.LayoutParams) primaryContent.getLayoutParams();
        if (secondaryContent.getMeasuredHeight() < 1 && requestedHeight > params.height ||
                requestedHeight < primaryContentMinHeight) {
            success = false;
        } else {
            if (requestedHeight >= 0) {
                // A fixed height with zero weight pins the primary; resetSecondaryWeight then
                // gives the secondary weight 1 so it fills what remains. The listener is called
                // without a check, so it must be set before any drag.
                params.height = requestedHeight;
                params.weight = 0;

                listener.onPrimaryHeightChanged(requestedHeight);

                listener.onSecondaryReset();
            }
            resetSecondaryWeight();

            primaryContent.setLayoutParams(params);
            success = true;
        }
        return success;
    }

    /**
     * Under 10 pixels counts as hidden, which makes toggle choose collapse.
     */
    public boolean isSecondaryHidden() {
        return secondaryContent.getMeasuredHeight() < 10;
    }

    public void expand() {
        for (View expandedView : expandedViews) {
            expandedView.setVisibility(GONE);
        }

        for (View collapsedView : collapsedViews) {
            collapsedView.setVisibility(VISIBLE);
        }

        // The primary takes all space through weight 1 while the secondary drops to height 0; then
        // the window is switched to fullscreen.
        swapWeights(primaryContent, secondaryContent);

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        listener.onDragDetached();
    }

    private void swapWeights(View expandOntop, View collapseBelow) {
        LayoutParams spParam = (LinearLayout.LayoutParams) collapseBelow.getLayoutParams();
        LayoutParams fpParam = (LinearLayout.LayoutParams) expandOntop.getLayoutParams();

        spParam.weight  = 0;
        fpParam.weight  = 1;

        spParam.height  = 0;

        collapseBelow.setLayoutParams(spParam);
        expandOntop.setLayoutParams(fpParam);
    }

    public void collapse() {
        // Restores the secondary's weight before shrinking the primary, undoing the zero weight
        // and height that expand set.
        resetSecondaryWeight();

        for (View expandedView : expandedViews) {
            expandedView.setVisibility(VISIBLE);
        }

        for (View collapsedView : collapsedViews) {
            collapsedView.setVisibility(GONE);
        }

        // Goes through the same checks as a drag; its boolean result is ignored here.
        resizePrimary(primaryContentMinHeight);

        listener.onDragAttached();
    }

    private void resetSecondaryWeight() {
        LayoutParams params = (LinearLayout.LayoutParams) secondaryContent.getLayoutParams();
        params.weight = 1;

        secondaryContent.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {

    }

    public void toggle() {
        if (isSecondaryHidden())
            collapse();
        else
            expand();
    }

    public void detachDragListener() {
        // Does nothing until setmHandle has supplied a handle.
        if (handle != null)
            handle.setOnTouchListener(null);
    }

    public void attachDragListener() {
        if (handle != null)
            handle.setOnTouchListener(this);
    }

    public interface PanelListener {
        void onPrimaryHeightChanged(int height);

        void onDragDetached();

        void onDragAttached();

        void onSecondaryReset();
    }
}
