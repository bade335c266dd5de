/*
 * Eager singleton that binds the "conversation_share_info" table to ChatShareInfo entities; the
 * private constructor registers the table once, and JSON is turned into ChatShareInfo objects.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.ChatShareInfo;

import org.json.JSONObject;

public class ConversationShareInfoEntityModel extends BaseEntityModelWithDB {
    private static final ConversationShareInfoEntityModel ourInstance = new ConversationShareInfoEntityModel();

    public static ConversationShareInfoEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationShareInfoEntityModel() {
        EntityTable localTable = new EntityTable("conversation_share_info");
        setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new ChatShareInfo.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new ChatShareInfo(json);
    }

}
