package com.talronix.pepoandroid.customview.feed.UsersWidgets;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.BaseListWidgetView;
import com.talronix.pepoandroid.helpers.adapters.feed.widget.FeedWidgetAdapter;
import com.talronix.pepoandroid.helpers.adapters.feed.widget.UserSuggestionWidget;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.widget.BaseWidgetData;

/**
 * Feed widget listing users to follow. The adapter is created on first use and dropped on reset,
 * so each reuse after a reset gets a fresh one.
 */
public class UsersWidget extends BaseListWidgetView implements UserSuggestionWidget.UserSuggestionListener {

    FeedWidgetAdapter adapter;

    public UsersWidget(Context context) {
        super(context);
    }

    @Override
    public void resetView() {
        super.resetView();
        adapter = null;
    }

    @Override
    protected BaseWidgetData getData() {
        return CachedEntityGetter.getInstance().getUsersWD(getEntityId());
    }

    @Override
    protected FeedWidgetAdapter getAdapter() {
        if (adapter == null) {
            adapter = new UserSuggestionWidget();
        }
        return adapter;
    }

    @Override
    public void onFollowRequested(Long userId) {
        track("follow_clicked", getItemData(userId), "users_widget_item_follow");
    }

    @Override
    public void onUnfollowRequested(Long userId) {
        track("unfollow_clicked", getItemData(userId), "users_widget_item_unfollow");
    }

    @Override
    public void onFollowCompleted(Long userId) {
        // The item holder calls this 500 ms after the follow request, so the list moves on to the
        // next user once the button shows the new state.
        scrollToItem(userId);
    }

    @Override
    public BaseData getItemData(Long itemId) {
        // May return null for an unknown id; the result goes straight into tracking.
        return CachedEntityGetter.getInstance().getNullableUserData(itemId);
    }

    @Override
    public String getSourceViewId() {
        return "users_widget";
    }

    @Override
    public String getItemViewId() {
        return "users_widget_item";
    }

    @Override
    public String getItemGoToAction() {
        return "item_clicked";
    }
}
