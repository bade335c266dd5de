/*
 * Works like the feed item class but is bound to the my-activity content store and the my-activity
 * cache lookup, so markDeleted and activity lookups go there instead.
 */
package com.talronix.pepoandroid.pojos.feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityContentEM;

import org.json.JSONObject;

public class MyActivityContentData extends  BaseContentData {

    public MyActivityContentData(JSONObject myActivityJSON) {
        parseJson(myActivityJSON);
    }

    protected MyActivityContentEM getMyActivityContentEM() {
        return MyActivityContentEM.getInstance();
    }

    @Override
    protected BaseContentEM getContentEM() {
        return getMyActivityContentEM();
    }

    @Override
    public ActivityData getActivityData() {
        return getMyActivityData();
    }

    public MyActivityData getMyActivityData() {
        // Non-message kinds return null and skip the cache; message kinds look up the my-activity
        // record keyed by this item's entity id.
        MyActivityData myActivityData = null;
        if(getKind().isMessageActivity()){
            CachedEntityGetter cachedEntityGetter = CachedEntityGetter.getInstance();
            myActivityData = cachedEntityGetter.getMyActivityData(getEntityId());
        }
        return myActivityData;
    }
}
