/*
 * Drives the user's own activity list through BaseContentAdapter. It has the same shape as the
 * main feed adapter but uses the Alt view family and the my-activity cache entries. The
 * constructor installs MyActivityContentProvider for items, MyActivitySummaryContentProvider for
 * headers and the MessageContentProvider shared with the other adapters. Each content kind, Q&A,
 * spotlight and activity, gets a normal Alt view and a nested pending Alt view.
 */
package com.talronix.pepoandroid.helpers.adapters.feed;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.AltFirstFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.AltSecondFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.AltThirdFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.pending.NestedAltFirstFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.pending.NestedAltSecondFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.alternate.pending.NestedAltThirdFeedMessageView;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed.MyActivityContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed.MyActivitySummaryContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.feed.ActivityData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

import java.util.List;

public class MyActivityAdapter extends BaseContentAdapter {
    /**
     * The ids go to BaseContentAdapter unchanged. The providers are fixed here, and this class
     * does not replace them later.
     */
    public MyActivityAdapter(List<String> messageIds) {
        super(messageIds);
        setItemListener(new MyActivityContentProvider());
        setHeaderListener(new MyActivitySummaryContentProvider());
        setContentListener(new MessageContentProvider());
    }

    @Override
    protected FeedContentView createQnaView(Context parent) {
        // As in FeedAdapter, Q&A maps to First, spotlight to Third and activity to Second. Pending
        // rows use the NestedAlt form with the same number.
        return new AltFirstFeedMessageView(parent);
    }

    @Override
    protected FeedContentView createPendingQnaView(Context context) {
        return new NestedAltFirstFeedMessageView(context);
    }

    @Override
    protected FeedContentView createSpotlightView(Context context) {
        return new AltThirdFeedMessageView(context);
    }

    @Override
    protected FeedContentView createPendingSpotlightView(Context context) {
        return new NestedAltThirdFeedMessageView(context);
    }

    @Override
    protected FeedContentView createActivityView(Context context) {
        return new AltSecondFeedMessageView(context);
    }

    @Override
    protected FeedContentView createPendingActivityView(Context context) {
        return new NestedAltSecondFeedMessageView(context);
    }

    @Override
    protected ActivityData getFeedActivityData(String id) {
        // Reads the my-activity entries of the cache rather than the feed entries that FeedAdapter
        // uses for the same method.
        return CachedEntityGetter.getInstance().getMyActivityData(id);
    }

    @Override
    protected BaseContentData getBaseContentData(String id) {
        // Content data likewise comes from the my-activity entries, keyed by the same string id.
        return CachedEntityGetter.getInstance().getMyActivityContentData(id);
    }
}
