/*
 * Holds a single eagerly built model bound to the user_conversation_associations table through its
 * private constructor. createEntityFromJSON builds a ConversationStatus from each JSON object, so
 * records this model creates are ConversationStatus instances returned as BaseData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * User association model.
 * Contains detailed status about a conversation.
 */
public class UserAssociationModel extends BaseEntityModelWithDB {
    private static final UserAssociationModel ourInstance = new UserAssociationModel();

    public static UserAssociationModel getInstance() {
        return ourInstance;
    }

    public static final String TABLE_NAME = "user_conversation_associations";

    private UserAssociationModel() {
        setEntityTable(new EntityTable(TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new ConversationStatus(jsonObject);
    }

}
