/*
 * Eager singleton that binds the "spotlight_read_counts" table to SpotlightReadCount entities; the
 * private constructor registers the table once, and JSON is turned into SpotlightReadCount
 * objects.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.SpotlightReadCount;

import org.json.JSONObject;

public class SpotlightReadCountsEntityModel extends BaseEntityModelWithDB {
    private static final SpotlightReadCountsEntityModel ourInstance = new SpotlightReadCountsEntityModel();

    public static SpotlightReadCountsEntityModel getInstance() {
        return ourInstance;
    }

    private SpotlightReadCountsEntityModel() {
        EntityTable localTable = new EntityTable("spotlight_read_counts");
        setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new SpotlightReadCount.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new SpotlightReadCount(json);
    }

}
