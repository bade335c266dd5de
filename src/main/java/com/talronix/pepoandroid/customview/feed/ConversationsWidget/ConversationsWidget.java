/*
 * Feed widget that lists conversations, taking its widget data and per-item data from the
 * CachedEntityGetter cache and rendering items through a lazily created adapter. Joining an item
 * calls ConversationApi, records a tracking event, then scrolls to that item after a delay.
 * Clicking an item also reports it as hidden to the feed's interaction listener. Subclasses share
 * the adapter field, so resetView clearing it makes the next getAdapter build a new one.
 */
package com.talronix.pepoandroid.customview.feed.ConversationsWidget;

import android.content.Context;
import android.os.Handler;

import com.talronix.pepoandroid.customview.feed.BaseListWidgetView;
import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.helpers.adapters.feed.widget.ChannelSuggestionWidgetAdapter;
import com.talronix.pepoandroid.helpers.adapters.feed.widget.FeedWidgetAdapter;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.widget.BaseWidgetData;

public class ConversationsWidget extends BaseListWidgetView implements ChannelSuggestionWidgetAdapter.ChannelSuggestionListener {

    /**
     * Package-visible so subclasses can put their own adapter type in it; null until the first
     * getAdapter call and again after resetView.
     */
    FeedWidgetAdapter adapter;

    public ConversationsWidget(Context context) {
        super(context);
    }

    @Override
    public void resetView() {
        super.resetView();
        adapter = null;
    }

    @Override
    protected BaseWidgetData getData() {
        return CachedEntityGetter.getInstance().getConversationsWD(getEntityId());
    }

    @Override
    protected FeedWidgetAdapter getAdapter() {
        // Lazy creation: repeated calls return the same instance until resetView clears the field.
        if (adapter == null) {
            adapter = new ChannelSuggestionWidgetAdapter();
        }
        return adapter;
    }

    @Override
    public void bindData(Object data) {
        super.bindData(data);
        hideActionText();
    }

    @Override
    public void onJoinClicked(final Long itemId) {
        new ConversationApi().joinConversation(itemId, "joinConversation");
        track("join_channel_clicked",
                getItemData(itemId),
                "channel_widget_item_join");
        // new Handler() binds to the calling thread's Looper, so the scroll runs on this thread
        // 500 ms after the join request is issued, not in the same pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToItem(itemId);
            }
        }, 500);
    }

    @Override
    public void onItemClicked(Long itemId) {
        super.onItemClicked(itemId);
        FeedContentView.FeedMessageInteractionListener feedMessageInteractionListener = getFeedMessageInteractionListener();
        if (feedMessageInteractionListener != null) {
            feedMessageInteractionListener.onItemHidden(itemId);
        }
    }


    public void hideActionText() {
        if (getActionText() != null) {
            getActionText().setVisibility(GONE);
        }
    }

    @Override
    public BaseData getItemData(Long itemId) {
        return CachedEntityGetter.getInstance().getNullableConversationData(itemId);
    }

    @Override
    public String getSourceViewId() {
        return "channel_widget";
    }

    @Override
    public String getItemViewId() {
        return "channel_widget_item";
    }

    @Override
    public String getItemGoToAction() {
        return "item_clicked";
    }
}
