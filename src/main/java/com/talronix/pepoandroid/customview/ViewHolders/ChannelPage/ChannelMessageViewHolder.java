/*
 * Base row holder for channel messages. The constructor takes the main and side layouts from the
 * row and builds a BaseMessageView sized by mediaHeight. It places that view below the user_name
 * view and adds it to the inherited bubble layout. bindMessage stores the message and lets
 * ChatMessageViewHolder bind first; it then rebinds the message view and finally calls the
 * subclass's bindContent. Taps on the body are turned into a click on the reactions icon.
 * setMessageInteractionListener registers this holder with the message view, which is how
 * onIncludesChanged is reached.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.view.View;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.messageview.BaseMessageView;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

public abstract class ChannelMessageViewHolder extends ChatMessageViewHolder implements View.OnClickListener,
        BaseMessageView.MessageViewListener {

    public RelativeLayout sideLayout;
    public RelativeLayout mainLayout;


    public MessageData getMessage() {
        return message;
    }

    private MessageData message;

    private BaseMessageView messageView;

    public ChannelMessageViewHolder(View itemView, int mediaHeight) {
        super(itemView);
        mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_rl);
        sideLayout = (RelativeLayout) itemView.findViewById(R.id.side_layout);
        // The view is built from the application instance, not from the row's context.
        messageView = new BaseMessageView(MyApplication.getInstance(), mediaHeight);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.BELOW, R.id.user_name);
        messageView.setLayoutParams(layoutParam);
        messageView.setOnClickListener(this);
        bubbleLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        bubbleLayout.addView(messageView);
    }


    @Override
    public void bindMessage(MessageData message, FormattedReply blockInfo) {
        // Stored before anything else so getMessage already returns the new message when
        // bindContent runs at the end.
        this.message = message;
        super.bindMessage(message,blockInfo);
        // A recycled holder reuses the same message view, so its old binding is cleared before the
        // new message is bound.
        messageView.unbind();
        messageView.bind(message, blockInfo);
        bindContent();
    }

    public void setMessageInteractionListener(BaseMessageView.MessageInteractionListener messageInteractionListener){
        // The holder becomes the view's MessageViewListener here, so onIncludesChanged is only
        // reached after this call.
        messageView.setBaseMessageViewInterface(this);
        messageView.setBaseMessageInteractionInterface(messageInteractionListener);
    }

    protected abstract void bindContent();

    @Override
    public void onClick(View view) {
        // The message view, the main layout and the bubble all open the reactions the same way;
        // any other id falls through to the parent's handling.
        switch (view.getId()){
            case R.id.message_view:
            case R.id.main_rl:
            case R.id.bubble:
                getReactionsIconLayout().performClick();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * VISIBLE when included and GONE otherwise, so a hidden icon takes no space in the row.
     */
    @Override
    public void onIncludesChanged(boolean isIncluded) {
        if(isIncluded) {
            getReactionsIconLayout().setVisibility(View.VISIBLE);
        }else{
            getReactionsIconLayout().setVisibility(View.GONE);
        }
    }
}
