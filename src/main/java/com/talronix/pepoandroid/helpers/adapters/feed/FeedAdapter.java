/*
 * Drives the main feed through BaseContentAdapter. The constructor installs an item provider, a
 * summary provider for headers and a message content provider. The overrides supply one view for
 * each content kind and state, plus the two cache lookups. There are three kinds, Q&A, spotlight
 * and activity, and each has a normal view and a nested pending view. Data for a message id comes
 * from the CachedEntityGetter singleton.
 */
package com.talronix.pepoandroid.helpers.adapters.feed;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.primary.FirstFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.primary.SecondFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.primary.ThirdFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.primary.pending.NestedFirstFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.primary.pending.NestedSecondFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.primary.pending.NestedThirdFeedMessageView;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed.FeedContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed.FeedSummaryContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.feed.ActivityData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

import java.util.List;

public class FeedAdapter extends BaseContentAdapter {
    /**
     * The id list goes to BaseContentAdapter as given. The three providers are set once here and
     * are not changed elsewhere in this class.
     */
    public FeedAdapter(List<String> messageIds) {
        super(messageIds);
        setItemListener(new FeedContentProvider());
        setHeaderListener(new FeedSummaryContentProvider());
        // MessageContentProvider is the same content provider that the other two adapters install.
        setContentListener(new MessageContentProvider());
    }

    @Override
    protected FeedContentView createQnaView(Context parent) {
        // The numbering does not follow the kinds: Q&A uses First, spotlight uses Third and
        // activity uses Second. Each pending view is the Nested form with the same number.
        return new FirstFeedMessageView(parent);
    }

    @Override
    protected FeedContentView createPendingQnaView(Context context) {
        return new NestedFirstFeedMessageView(context);
    }

    @Override
    protected FeedContentView createSpotlightView(Context context) {
        return new ThirdFeedMessageView(context);
    }

    @Override
    protected FeedContentView createPendingSpotlightView(Context context) {
        return new NestedThirdFeedMessageView(context);
    }

    @Override
    protected FeedContentView createActivityView(Context context) {
        return new SecondFeedMessageView(context);
    }

    @Override
    protected FeedContentView createPendingActivityView(Context context) {
        return new NestedSecondFeedMessageView(context);
    }

    @Override
    protected ActivityData getFeedActivityData(String id) {
        // Both lookups read the cache by string id and return whatever it holds for that id, so
        // rows show the cached state at bind time.
        return CachedEntityGetter.getInstance().getFeedActivityData(id);
    }

    @Override
    protected BaseContentData getBaseContentData(String id) {
        return CachedEntityGetter.getInstance().getFeedContentData(id);
    }
}
