/*
 * Singleton model that binds ConversationData entities to "conversations_table" through its own
 * EntityTable subclass and builds ConversationData from JSON. The instance is created eagerly at
 * class load with the table already set.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.ConversationData;

import org.json.JSONObject;

public class ConversationEntityModel extends BaseEntityModelWithDB {


    private final static ConversationEntityModel ourInstance = new ConversationEntityModel();

    public static ConversationEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationEntityModel() {
        ConversationsTable localTable = new ConversationsTable("conversations_table");
        setEntityTable(localTable);
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new ConversationData(json);
    }

    /**
     * EntityTable subclass that adds nothing of its own and only forwards the table name to the
     * EntityTable constructor.
     */
    public static class ConversationsTable extends EntityTable {

        public ConversationsTable(String tableName) {
            super(tableName);
        }

    }
}
