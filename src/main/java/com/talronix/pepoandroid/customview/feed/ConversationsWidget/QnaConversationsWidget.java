/*
 * Variant of ConversationsWidget that puts a LiveConversationWidgetAdapter into the shared adapter
 * field and handles that adapter's ask action by tracking the click and telling the feed listener
 * the item is hidden.
 */
package com.talronix.pepoandroid.customview.feed.ConversationsWidget;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.helpers.adapters.feed.widget.FeedWidgetAdapter;
import com.talronix.pepoandroid.helpers.adapters.feed.widget.LiveConversationWidgetAdapter;

public class QnaConversationsWidget extends ConversationsWidget implements LiveConversationWidgetAdapter.LiveConversationListener {

    public QnaConversationsWidget(Context context) {
        super(context);
    }

    @Override
    public void resetView() {
        super.resetView();
        adapter = null;
    }

    @Override
    protected FeedWidgetAdapter getAdapter() {
        // Uses the inherited field, so the parent's resetView also forces a new
        // LiveConversationWidgetAdapter here.
        if (adapter == null) {
            adapter = new LiveConversationWidgetAdapter();
        }
        return adapter;
    }

    @Override
    public void onAskClicked(Long itemId) {
        track("ask_question_clicked",
                getItemData(itemId),
                "qna_conversations_widget_item_ask");

        // The listener may be absent, in which case only the tracking event is sent.
        FeedContentView.FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            feedMessageInteractionListener.onItemHidden(itemId);
        }
    }
}
