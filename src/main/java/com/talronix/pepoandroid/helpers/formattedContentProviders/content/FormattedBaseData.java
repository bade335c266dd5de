/*
 * Builds a spannable text for one entity and remembers that entity's action id and timestamp so
 * later updates can be compared. updateEntity asks hasChanged and calls refreshEntity only when it
 * returns true; refreshEntity stores the new entity first and then has the subclass rebuild its
 * spans through replacePlaceholders. Clickable spans report through trackLink to the linkTracker,
 * passing the source set with setSource.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content;

import android.text.SpannableStringBuilder;
import android.util.Log;

import com.talronix.pepoandroid.helpers.tracking.Tracker;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.pojos.BaseData;

public abstract class FormattedBaseData extends SpannableStringBuilder {
    private static String TAG = "FormattedBaseData";
    private static boolean LOG_ENABLED = false;

    private BaseData entityData;
    protected double entityUts = 0;
    protected String entityId;

    Tracker linkTracker = new Tracker();
    private String source = null;

    public FormattedBaseData(String text) {
        super(text);
    }

    public BaseData getEntityData() {
        return entityData;
    }

    /**
     * Copies getUts() and getActionId() into entityUts and entityId, which hasChanged compares
     * against later.
     */
    public void setEntityData(BaseData data) {
        entityData = data;
        // Null data keeps the previous entityUts and entityId.
        if (data == null) {
            Log.e(TAG, "entityData is NULL! class = " + this.getClass().getSimpleName());
        } else {
            entityUts = data.getUts();
            entityId = data.getActionId();
        }
    }

    public boolean updateEntity(BaseData newEntity) {
        boolean ret = hasChanged(newEntity);
        if (ret) {
            refreshEntity(newEntity);
        }
        return ret;
    }

    /**
     * A null newEntity never counts as a change, and a null action id always does. Otherwise a
     * change is a different id or a timestamp that is not exactly equal: stored id "a" at 10.0
     * against "a" at 10.5 gives true.
     */
    protected boolean hasChanged(BaseData newEntity) {
        boolean shouldSwap = false;
        if (newEntity != null) {
            double newUpdatedAt = newEntity.getUts();
            String newId = newEntity.getActionId();
            if (newId == null) {
                Log.e("___ERR___", "newEntityId is null!");
                shouldSwap = true;
            } else if (!newId.equals(entityId) || newUpdatedAt != entityUts) {
                shouldSwap = true;
            }
        }
        return shouldSwap;
    }

    public abstract void replacePlaceholders();


    /**
     * The entity is stored before replacePlaceholders runs because replacePlaceholders reads the
     * stored entity rather than the argument.
     */
    protected void refreshEntity(BaseData newEntityData) {
        setEntityData(newEntityData);

        // Re-create the placeholders.
        replacePlaceholders();
    }

    public Tracker getLinkTracker() {
        return linkTracker;
    }

    public void trackLink(String action, ActionEvent.ActionData entity, String source) {
        linkTracker.trackAction(action, entity, source);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
