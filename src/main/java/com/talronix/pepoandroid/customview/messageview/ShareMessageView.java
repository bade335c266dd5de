/*
 * An image view that acts as a share button: each constructor installs a ShareClickListener as its
 * click handler, and callers reach it through getShareMessageOnClick or give it a progress
 * listener with setListener. When the view leaves its window it clears the response callback on
 * any held share info and cancels the click listener.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.MessageShareInfoModel;

public class ShareMessageView extends ImageView {

    private ShareClickListener shareOnClick;

    private MessageShareInfoModel shareInfo;

    public ShareMessageView(Context context) {
        super(context);
        init();
    }

    public ShareMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        shareOnClick = new ShareClickListener();
        setOnClickListener(shareOnClick);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (null != shareInfo) {
            shareInfo.setResponseCallback(null);
            shareInfo = null;
        }
        if (null != shareOnClick) {
            shareOnClick.cancel();
        }
    }

    public ShareClickListener getShareMessageOnClick() {
        return shareOnClick;
    }

    public void setListener(ShareClickListener.ShareProgressListener listener) {
        // Every constructor sets shareOnClick through init, so it is non-null here.
        shareOnClick.setListener(listener);
    }
}
