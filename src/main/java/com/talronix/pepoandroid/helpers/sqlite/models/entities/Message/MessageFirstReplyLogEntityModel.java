/*
 * Singleton entity model that records message ids in message_first_reply_logs, reading rows back
 * as SimpleEntity. insertLog builds the row JSON itself and passes it to the base class's
 * insert-or-update.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Message;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.SimpleEntity;

import org.json.JSONObject;

public class MessageFirstReplyLogEntityModel extends BaseEntityModelWithDB {

    private static final MessageFirstReplyLogEntityModel ourInstance = new MessageFirstReplyLogEntityModel();

    public static MessageFirstReplyLogEntityModel getInstance() {
        return ourInstance;
    }

    private MessageFirstReplyLogEntityModel() {
        super();
        setEntityTable(new EntityTable("message_first_reply_logs"));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject enityJSON) {
        return new SimpleEntity(enityJSON);
    }

    public void insertLog(long messageId){
        try {
            JSONObject entityJSON = new JSONObject();
            // The message id doubles as the entity id, so a later log for the same message goes
            // through insert-or-update under the same id.
            entityJSON.put("id",messageId);
            // uts is recorded here in epoch milliseconds.
            entityJSON.put("uts", System.currentTimeMillis());
            entityJSON.put("is_light_activity",1);
            insertOrUpdateEntityJson(entityJSON);
        } catch (Exception e){
            // Failures are only printed, so the caller cannot tell whether the log was written.
            e.printStackTrace();
        }
    }
}
