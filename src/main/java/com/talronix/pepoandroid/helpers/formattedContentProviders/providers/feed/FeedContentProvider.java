/*
 * Produces FeedEntityHeading objects for feed entries loaded by id through CachedEntityGetter.
 * FeedSummaryContentProvider uses the same loader, but each provider instance keeps a separate
 * cache. As a result, the heading and the summary for one entry never replace each other.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.FeedEntityHeading;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.FormattedContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.FeedContentData;

public class FeedContentProvider extends FormattedContentProvider {
    public FeedContentProvider() {
    }

    /**
     * Keeps the base return type but routes through getFeedContent. Its cast to FeedEntityHeading
     * holds because createFeedContent builds only that type.
     */
    public FormattedBaseData getContent(String id) {
        return getFeedContent(id);
    }

    @Override
    protected BaseData loadEntity(String id) {
        return loadFeedData(id);
    }

    @Override
    protected FormattedBaseData createContent(BaseData data) {
        return createFeedContent(data);
    }

    public FeedEntityHeading getFeedContent(String id) {
        return (FeedEntityHeading) super.getContent(id);
    }

    protected FeedContentData loadFeedData(String id) {
        return CachedEntityGetter.getInstance().getFeedContentData(id);
    }

    protected FeedEntityHeading createFeedContent(BaseData data) {
        FeedEntityHeading message;
        if (data == null) {
            message = null;
        } else {
            // loadEntity supplies FeedContentData, so this cast holds for data from getContent;
            // other BaseData throws ClassCastException.
            FeedContentData feedData = (FeedContentData) data;
            message = new FeedEntityHeading(feedData);
        }
        return message;
    }
}
