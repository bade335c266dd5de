package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The surface a message's video plays on; its owner sizes it and keeps the message id as its tag.
 */
public class CustomTextureView extends TextureView {

    public CustomTextureView(Context context) {
        super(context);
    }

    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
