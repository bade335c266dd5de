/*
 * Eager singleton that binds the "conversation_hosts_info" table to CoHostInfo entities; the
 * private constructor registers the table once, and JSON is turned into CoHostInfo objects.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.CoHostInfo;

import org.json.JSONObject;

public class ConversationHostsInfoEntityModel extends BaseEntityModelWithDB {
    private static final ConversationHostsInfoEntityModel ourInstance = new ConversationHostsInfoEntityModel();

    public static ConversationHostsInfoEntityModel getInstance() {
        return ourInstance;
    }

    private ConversationHostsInfoEntityModel() {
        EntityTable localTable = new EntityTable("conversation_hosts_info");
        setEntityTable(localTable);
    }

    /**
     * Factory override: each JSON object handed to this method becomes a new CoHostInfo.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject json) {
        return new CoHostInfo(json);
    }

}
