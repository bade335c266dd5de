package com.talronix.pepoandroid.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.helpers.utils.CommonUtils;

/**
 * The root layout of a screen: a touch outside the focused text field hides the keyboard. The
 * activity is set in onCreate and cleared (null) when the screen is destroyed.
 */
public class CustomFrameLayout extends FrameLayout {

    private Activity activity;

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (activity != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focused = activity.getCurrentFocus();
            if (focused instanceof EditText) {
                Rect rect = new Rect();
                focused.getGlobalVisibleRect(rect);
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    CommonUtils.hideKeyboardForView(activity, focused);
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
