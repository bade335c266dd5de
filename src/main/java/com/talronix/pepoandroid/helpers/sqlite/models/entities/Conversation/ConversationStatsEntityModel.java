/*
 * Eager singleton that binds the "conversation_stats" table to PostStats entities; the private
 * constructor registers the table once, and JSON is turned into PostStats objects.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.PostStats;

import org.json.JSONObject;

public class ConversationStatsEntityModel extends BaseEntityModelWithDB {
    private static final ConversationStatsEntityModel ourInstance = new ConversationStatsEntityModel();

    public static ConversationStatsEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationStatsEntityModel() {
        EntityTable localTable = new EntityTable("conversation_stats");
        setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new PostStats.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new PostStats(json);
    }

}
