/*
 * Singleton model that binds ConversationAssociation entities to the "conversation_associations"
 * table and builds ConversationAssociation objects from JSON. The one instance is created when the
 * class loads, and its private constructor registers the table first, so every getInstance caller
 * shares that binding.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.ConversationAssociation;

import org.json.JSONObject;

public class ConversationAssociationsEntityModel extends BaseEntityModelWithDB {
    private static final ConversationAssociationsEntityModel ourInstance = new ConversationAssociationsEntityModel();

    public static ConversationAssociationsEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationAssociationsEntityModel() {
        EntityTable localTable = new EntityTable("conversation_associations");
        setEntityTable(localTable);
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new ConversationAssociation(json);
    }

    /**
     * Looks up the association by id through the inherited selectById and casts the result to
     * ConversationAssociation; when no entry is found it only writes a debug log line.
     */
    public void updateFaveStatus(int assocId, boolean favStatus) {

        ConversationAssociation assoc = (ConversationAssociation) selectById(assocId);

        if (assoc == null) {
            Log.d("CAEModel", "updateFaveStatus: unable to update fave status as ConversationAssociation is null");
        }
    }
}
