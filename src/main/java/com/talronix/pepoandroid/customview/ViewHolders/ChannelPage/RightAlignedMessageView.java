package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

    /**
     * The user's own post may be unsent: as in the channel post rows, a failed one shows its state in
     * the status line over the overlay that retries it, and the time shows once it is sent.
     */
    @Override
    protected void bindGuestPendingStatus() {
        TextView time = (TextView) getGuestMessageView().findViewById(R.id.chat_time);
        FrameLayout postText = (FrameLayout) itemView.findViewById(R.id.message_post_text_fl);
        bindPendingStatus(getGuestMessageView().getChatData(), null, itemView.findViewById(R.id.message_overlay), messageStatusText, postText, null, time, time.getText().toString());
    }
}
