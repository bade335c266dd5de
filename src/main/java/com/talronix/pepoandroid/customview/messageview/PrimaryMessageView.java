/*
 * A MessageNameView variant whose inner message view is a GuestMessageView built from the media
 * height and width the base class passes in.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;

public class PrimaryMessageView extends MessageNameView {

    public PrimaryMessageView(Context context, int mediaViewHeight) {
        super(context, mediaViewHeight);
    }

    @Override
    protected void createMessageView(Context context, int mediaViewHeight, int mediaViewWidth){
        messageView = new GuestMessageView(context,mediaViewHeight,mediaViewWidth);
    }
}
