/*
 * Singleton entity model for message statistics in message_stats, rebuilding each stored JSON row
 * as EntityStats.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Message;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;

import org.json.JSONObject;

public class MessageStatsEntityModel extends BaseEntityModelWithDB {

    /**
     * Created when the class loads and reached only through getInstance.
     */
    private static final MessageStatsEntityModel ourInstance = new MessageStatsEntityModel();

    public static MessageStatsEntityModel getInstance() {
        return ourInstance;
    }

    private MessageStatsEntityModel() {
        super();
        setEntityTable(new EntityTable("message_stats"));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject enityJSON) {
        EntityStats entityStats = new EntityStats(enityJSON);
        return entityStats;
    }
}
