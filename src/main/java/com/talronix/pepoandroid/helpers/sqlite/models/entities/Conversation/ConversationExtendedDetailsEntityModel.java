/*
 * Eager singleton that binds the "conversation_extended_details" table and builds
 * ConversationExtendedDetail objects from JSON; the private constructor registers the table once,
 * so all getInstance callers share that binding.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;

import org.json.JSONObject;

public class ConversationExtendedDetailsEntityModel extends BaseEntityModelWithDB {
    private static final ConversationExtendedDetailsEntityModel ourInstance = new ConversationExtendedDetailsEntityModel();

    public static ConversationExtendedDetailsEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationExtendedDetailsEntityModel() {
        EntityTable localTable = new EntityTable("conversation_extended_details");
    setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new
     * ConversationExtendedDetail.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new ConversationExtendedDetail(json);
    }

}
