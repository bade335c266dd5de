package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.RelativeLayout;

import com.talronix.production.R;

/**
 * Places the guest message right of the guest avatar and against the parent's right edge.
 * isAlignedLeft is false.
 */
public class RightAlignedMessageView extends AmaMessageView {

    public RightAlignedMessageView(View view, int messageViewWidth) {
        super(view, messageViewWidth);
        setAlignedLeft(false);
    }

    @Override
    protected RelativeLayout.LayoutParams createMessageLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.guest_user_profile_view);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        return layoutParams;
    }
}
