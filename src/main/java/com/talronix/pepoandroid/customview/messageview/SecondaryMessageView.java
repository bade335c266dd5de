/*
 * A MessageNameView variant that builds a CompactMessageView for the message body and returns
 * false from isTimeVisible.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;

public class SecondaryMessageView extends MessageNameView {

    public SecondaryMessageView(Context context, int mediaViewHeight) {
        super(context, mediaViewHeight);
    }

    @Override
    protected void createMessageView(Context context, int mediaViewHeight, int mediaViewWidth){
        messageView = new CompactMessageView(context,mediaViewHeight,mediaViewWidth);
    }

    @Override
    protected boolean isTimeVisible() {
        return false;
    }
}
