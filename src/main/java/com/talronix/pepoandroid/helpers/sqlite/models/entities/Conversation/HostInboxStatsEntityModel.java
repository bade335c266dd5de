/*
 * Eager singleton that binds the "conversation_inbox_stats" table to PendingCounts entities; the
 * private constructor registers the table once, and JSON is turned into PendingCounts objects.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.PendingCounts;

import org.json.JSONObject;

public class HostInboxStatsEntityModel extends BaseEntityModelWithDB {
    private static final HostInboxStatsEntityModel ourInstance = new HostInboxStatsEntityModel();

    public static HostInboxStatsEntityModel getInstance() {
        return ourInstance;
    }

    private HostInboxStatsEntityModel() {
        EntityTable localTable = new EntityTable("conversation_inbox_stats");
        setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new PendingCounts.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new PendingCounts(json);
    }

}
