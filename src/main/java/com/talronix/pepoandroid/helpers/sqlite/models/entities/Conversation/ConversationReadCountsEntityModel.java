/*
 * Eager singleton that binds the "conversation_read_counts" table to MessageReadState objects
 * built from JSON. It also wraps the inherited bulk insert-or-update with debug logging.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.MessageReadState;

import org.json.JSONObject;

public class ConversationReadCountsEntityModel extends BaseEntityModelWithDB {
    private static final ConversationReadCountsEntityModel ourInstance = new ConversationReadCountsEntityModel();

    public static ConversationReadCountsEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationReadCountsEntityModel() {
        EntityTable localTable = new EntityTable("conversation_read_counts");
        setEntityTable(localTable);
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {

        return new MessageReadState(json);
    }

    /**
     * Logs the whole incoming JSON map, then hands it unchanged to the inherited insert-or-update.
     * The entities argument must be non-null, because toString is called on it before delegation.
     */
    @Override
    public void insertOrUpdateEntitiesMap(JSONObject entities) {
        Log.d("CRCEModel", "entities = " + entities.toString());
        Log.d("CRCEModel", "debug_me");
        super.insertOrUpdateEntitiesMap(entities);
    }
}
