package com.talronix.pepoandroid.customview.navigationbuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A navigation button that remembers whether it is the selected one. The selected state is also
 * set on the view, so selector drawables follow it.
 */
public class BaseUIComponent extends FrameLayout {

    private boolean clicked = false;

    public BaseUIComponent(Context context) {
        super(context);
    }

    public BaseUIComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseUIComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
        setSelected(clicked);
    }
}
