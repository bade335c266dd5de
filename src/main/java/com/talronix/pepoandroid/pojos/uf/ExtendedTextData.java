package com.talronix.pepoandroid.pojos.uf;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFContentEM;
import com.talronix.pepoandroid.pojos.feed.ActivityData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

import org.json.JSONObject;

/**
 * Feed item of a user's profile, stored in the UFContentEM table.
 */
public class ExtendedTextData extends BaseContentData {

    public ExtendedTextData(JSONObject userFeedJSON) {
        parseJson(userFeedJSON);
    }

    @Override
    protected BaseContentEM getContentEM() {
        return UFContentEM.getInstance();
    }

    /**
     * Null unless the kind is message_activity; the activity is looked up in the cache by entity
     * id.
     */
    @Override
    public ActivityData getActivityData() {
        UFActivity activityData = null;
        if(getKind().isMessageActivity()){
            activityData = CachedEntityGetter.getInstance().getUFActivityData(getEntityId());
        }
        return activityData;
    }
}
