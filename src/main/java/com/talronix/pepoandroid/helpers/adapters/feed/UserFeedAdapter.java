/*
 * Drives the user feed through BaseContentAdapter, filling the base class's three content slots
 * with text, link and tags views. Each normal view comes through its own protected helper with a
 * concrete return type. The pending slots get nested text-image, image and video views. The two
 * data lookups also go through helpers; these return UFActivity and ExtendedTextData from the
 * cache, which the base signatures accept as ActivityData and BaseContentData. The constructor
 * installs the UF item and summary providers and the shared MessageContentProvider.
 */
package com.talronix.pepoandroid.helpers.adapters.feed;

import android.content.Context;

import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.tertiary.FifthFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.tertiary.FourthFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.tertiary.SixthFeedMessageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.userfeed.nested.UserFeedImageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.userfeed.nested.UserFeedTextImageView;
import com.talronix.pepoandroid.customview.feed.MessageActivity.userfeed.nested.UserFeedVideoView;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed.UFContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed.UFSummaryContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.feed.ActivityData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.pojos.uf.ExtendedTextData;
import com.talronix.pepoandroid.pojos.uf.UFActivity;

import java.util.List;

public class UserFeedAdapter extends BaseContentAdapter {
    @Override
    protected FeedContentView createQnaView(Context parent) {
        // The Q&A slot shows the text view. Because createTextView is protected and not final, a
        // subclass can replace that view without touching this slot.
        return createTextView(parent);
    }

    @Override
    protected ActivityData getFeedActivityData(String id) {
        // Delegates, so a subclass can use getActivityData directly and get the narrower
        // UFActivity type.
        return getActivityData(id);
    }

    @Override
    protected FeedContentView createSpotlightView(Context parent) {
        // The spotlight slot gets the link view, which is Sixth rather than Fifth.
        return createLinkView(parent);
    }

    @Override
    protected BaseContentData getBaseContentData(String id) {
        return getContentData(id);
    }

    @Override
    protected FeedContentView createActivityView(Context parent) {
        // The activity slot gets the tags view, which is Fifth.
        return createTagsView(parent);
    }

    public UserFeedAdapter(List<String> messageIds) {
        super(messageIds);
        setItemListener(new UFContentProvider());
        setHeaderListener(new UFSummaryContentProvider());
        setContentListener(new MessageContentProvider());
    }

    protected FourthFeedMessageView createTextView(Context parent) {
        return new FourthFeedMessageView(parent);
    }

    @Override
    protected FeedContentView createPendingQnaView(Context context) {
        // Pending slots map Q&A to the text-image view, spotlight to the image view and activity
        // to the video view.
        return new UserFeedTextImageView(context);
    }

    protected SixthFeedMessageView createLinkView(Context parent) {
        return new SixthFeedMessageView(parent);
    }

    @Override
    protected FeedContentView createPendingSpotlightView(Context context) {
        return new UserFeedImageView(context);
    }

    protected FifthFeedMessageView createTagsView(Context parent) {
        return new FifthFeedMessageView(parent);
    }

    @Override
    protected FeedContentView createPendingActivityView(Context context) {
        return new UserFeedVideoView(context);
    }

    protected UFActivity getActivityData(String id) {
        // UFActivity must be an ActivityData, since getFeedActivityData returns this result
        // directly.
        return CachedEntityGetter.getInstance().getUFActivityData(id);
    }

    protected ExtendedTextData getContentData(String id) {
        // ExtendedTextData must likewise be a BaseContentData, because getBaseContentData returns
        // it unchanged.
        return CachedEntityGetter.getInstance().getUFContentData(id);
    }
}
