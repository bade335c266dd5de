/*
 * Produces FeedTitleHeading objects for entries loaded by id as MyActivityContentData through
 * CachedEntityGetter. The base class caches one heading per entity.
 * MyActivitySummaryContentProvider formats the same data as subheadings in its own cache.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers.feed;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.FeedTitleHeading;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.FormattedContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.MyActivityContentData;

public class MyActivityContentProvider extends FormattedContentProvider {
    public MyActivityContentProvider() {
    }

    /**
     * Routes through getMyActivityContent, which reaches the base getContent via super and casts
     * the result to FeedTitleHeading.
     */
    public FormattedBaseData getContent(String id) {
        return getMyActivityContent(id);
    }

    @Override
    protected FormattedBaseData createContent(BaseData data) {
        return createMyActivityContent(data);
    }

    @Override
    protected BaseData loadEntity(String id) {
        return loadMyActivityData(id);
    }

    /**
     * The cast holds because, within this class, createMyActivityContent builds only
     * FeedTitleHeading, including the cached entries it built earlier.
     */
    public FeedTitleHeading getMyActivityContent(String id) {
        return (FeedTitleHeading) super.getContent(id);
    }

    protected MyActivityContentData loadMyActivityData(String id) {
        return CachedEntityGetter.getInstance().getMyActivityContentData(id);
    }

    protected FeedTitleHeading createMyActivityContent(BaseData data) {
        FeedTitleHeading message;
        if (data == null) {
            message = null;
        } else {
            // Other BaseData types throw ClassCastException.
            MyActivityContentData activityData = (MyActivityContentData) data;
            message = new FeedTitleHeading(activityData);
        }
        return message;
    }
}
