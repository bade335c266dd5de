/*
 * Eager singleton that binds the "conversation_relations" table to FriendParticipantInfo entities;
 * the private constructor registers the table once, and JSON is turned into FriendParticipantInfo
 * objects.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.FriendParticipantInfo;

import org.json.JSONObject;

public class ConversationRelationsEntityModel extends BaseEntityModelWithDB {
    private static final ConversationRelationsEntityModel ourInstance = new ConversationRelationsEntityModel();

    public static ConversationRelationsEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationRelationsEntityModel() {
        EntityTable localTable = new EntityTable("conversation_relations");
        setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new
     * FriendParticipantInfo.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new FriendParticipantInfo(json);
    }

}
