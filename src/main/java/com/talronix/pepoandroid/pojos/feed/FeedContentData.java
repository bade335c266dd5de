/*
 * Binds a feed item to the feed content store for markDeleted and looks up its activity in the
 * shared cache by entity id.
 */
package com.talronix.pepoandroid.pojos.feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedContentEM;

import org.json.JSONObject;

public class FeedContentData extends BaseContentData {

    public FeedContentData(JSONObject feedContentJSON) {
        parseJson(feedContentJSON);
    }

    protected FeedContentEM getFeedContentEM() {
        return FeedContentEM.getInstance();
    }

    @Override
    protected BaseContentEM getContentEM() {
        return getFeedContentEM();
    }

    @Override
    public ActivityData getActivityData() {
        return getFeedActivityData();
    }

    public FeedActivityData getFeedActivityData() {
        // Only message activity kinds have an activity record; every other kind returns null
        // without touching the cache, which also makes getMessage return null.
        FeedActivityData activityData = null;
        if(getKind().isMessageActivity()){
            CachedEntityGetter cachedEntityGetter = CachedEntityGetter.getInstance();
            activityData = cachedEntityGetter.getFeedActivityData(getEntityId());
        }
        return activityData;
    }
}
