/*
 * Eager singleton that binds the "conversation_permissions" table to ConversationPermission
 * entities; the private constructor registers the table once, and JSON is turned into
 * ConversationPermission objects.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.ConversationPermission;

import org.json.JSONObject;

public class ConversationPermissionsEntityModel extends BaseEntityModelWithDB {
    private static final ConversationPermissionsEntityModel ourInstance = new ConversationPermissionsEntityModel();

    public static ConversationPermissionsEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationPermissionsEntityModel() {
        EntityTable localTable = new EntityTable("conversation_permissions");
        setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new
     * ConversationPermission.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new ConversationPermission(json);
    }

}
