/*
 * Turns entity ids into formatted content objects and keeps one object per entity. getContent gets
 * data from the subclass's loadEntity. fetchContent either refreshes the cached object with
 * updateEntity or builds a new one with createContent and caches it. Each instance has its own
 * cache.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.providers;

import android.util.Log;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.pojos.BaseData;

import java.util.HashMap;

public abstract class FormattedContentProvider {
    private HashMap<String, FormattedBaseData> cache = new HashMap<>();
    private static boolean DEBUG = false;
    private static String TAG = "BaseEntityTextProvider";

    /**
     * loadEntity runs on every call, so the cache saves only the formatting step.
     */
    public FormattedBaseData getContent(String id) {
        return fetchContent(loadEntity(id));
    }

    protected FormattedBaseData fetchContent(BaseData data) {
        FormattedBaseData baseEntityText = null;
        if (data == null) {
            Log.w(TAG, getClass().getSimpleName() + " : trying to fetch content for null!");
        } else {
            String id = data.getActionId();
            // Keyed by the data's getActionId, not the requested id. A null from createContent is
            // not cached, so it is retried on the next call.
            if (cache.containsKey(id)) {
                baseEntityText = cache.get(id);
                baseEntityText.updateEntity(data);
            } else {
                baseEntityText = createContent(data);
                if (baseEntityText == null) {
                    Log.w(TAG, getClass().getSimpleName() + " : could not created formatted content!");
                } else {
                    cache.put(id, baseEntityText);
                    if (DEBUG) Log.d(TAG, "formattedContent(" + id + ") = " + baseEntityText.toString());
                }
            }
        }
        return baseEntityText;
    }

    abstract protected BaseData loadEntity(String id);

    abstract protected FormattedBaseData createContent(BaseData data);
}
