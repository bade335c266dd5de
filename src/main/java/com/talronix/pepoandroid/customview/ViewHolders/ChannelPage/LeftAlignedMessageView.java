/*
 * Places the guest message against the parent's left edge, left of the guest avatar container, and
 * marks the row as left-aligned, so isReceived returns true.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.RelativeLayout;

import com.talronix.production.R;

public class LeftAlignedMessageView extends AmaMessageView {

    public LeftAlignedMessageView(View view, int messageViewWidth) {
        super(view, messageViewWidth);
        setAlignedLeft(true);
    }

    @Override
    protected RelativeLayout.LayoutParams createMessageLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.guest_user_profile_view);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        return layoutParams;
    }
}
