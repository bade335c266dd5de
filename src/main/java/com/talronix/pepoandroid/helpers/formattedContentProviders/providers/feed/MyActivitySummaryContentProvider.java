/*
 * Produces FeedTitleSubHeading objects from MyActivityContentData loaded by id through
 * CachedEntityGetter. getContent loads the data on each call. The base class then refreshes the
 * cached subheading for that entity with updateEntity, or builds and caches a new one. These stay
 * apart from MyActivityContentProvider's headings because each instance has its own cache.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.FeedTitleSubHeading;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.FormattedContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.MyActivityContentData;

public class MyActivitySummaryContentProvider extends FormattedContentProvider {
    public MyActivitySummaryContentProvider() {
    }

    /**
     * Uses getMyActivitySummaryContent, which calls super.getContent so this override is not
     * re-entered.
     */
    public FormattedBaseData getContent(String id) {
        return getMyActivitySummaryContent(id);
    }

    @Override
    protected FormattedBaseData createContent(BaseData data) {
        return createMyActivitySummaryContent(data);
    }

    @Override
    protected BaseData loadEntity(String id) {
        return loadMyActivityData(id);
    }

    public FeedTitleSubHeading getMyActivitySummaryContent(String id) {
        return (FeedTitleSubHeading) super.getContent(id);
    }

    protected MyActivityContentData loadMyActivityData(String id) {
        return CachedEntityGetter.getInstance().getMyActivityContentData(id);
    }

    protected FeedTitleSubHeading createMyActivitySummaryContent(BaseData data) {
        FeedTitleSubHeading summary;
        // Null only arrives from direct callers, since fetchContent filters it out; other BaseData
        // types throw ClassCastException on the cast.
        if (data == null) {
            summary = null;
        } else {
            MyActivityContentData activityData = (MyActivityContentData) data;
            summary = new FeedTitleSubHeading(activityData);
        }
        return summary;
    }
}
