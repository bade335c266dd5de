/*
 * Produces FeedEntitySubHeading objects from the same FeedContentData that FeedContentProvider
 * formats as headings. getContent loads through CachedEntityGetter. The base class caches one
 * subheading per entity in this instance and refreshes it with updateEntity on later calls.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.FeedEntitySubHeading;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.FormattedContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.FeedContentData;

public class FeedSummaryContentProvider extends FormattedContentProvider {
    public FeedSummaryContentProvider() {
    }

    /**
     * Declared as FormattedBaseData, but getFeedSummaryContent casts to FeedEntitySubHeading, the
     * only type createFeedSummaryContent builds.
     */
    public FormattedBaseData getContent(String id) {
        return getFeedSummaryContent(id);
    }

    @Override
    protected FormattedBaseData createContent(BaseData data) {
        return createFeedSummaryContent(data);
    }

    @Override
    protected BaseData loadEntity(String id) {
        return loadFeedData(id);
    }

    public FeedEntitySubHeading getFeedSummaryContent(String id) {
        return (FeedEntitySubHeading) super.getContent(id);
    }

    protected FeedContentData loadFeedData(String id) {
        return CachedEntityGetter.getInstance().getFeedContentData(id);
    }

    protected FeedEntitySubHeading createFeedSummaryContent(BaseData data) {
        FeedEntitySubHeading summary;
        // fetchContent never passes null, so this branch only matters for direct callers.
        if (data == null) {
            summary = null;
        } else {
            // Other BaseData types throw ClassCastException.
            FeedContentData feedData = (FeedContentData) data;
            summary = new FeedEntitySubHeading(feedData);
        }
        return summary;
    }
}
