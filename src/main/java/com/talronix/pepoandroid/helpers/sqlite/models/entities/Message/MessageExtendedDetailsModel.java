/*
 * Singleton entity model for extended message details, stored in messages_extended_table. Each row
 * becomes MessageExtendedData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Message;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.MessageExtendedData;

import org.json.JSONObject;

public class MessageExtendedDetailsModel extends BaseEntityModelWithDB {

    public static final String TABLE_NAME = "messages_extended_table";
    /**
     * Sized like the message cache, at four times the base LRU size. It must stay declared above
     * ourInstance so the constructor does not receive 0.
     */
    private static int lruSize = BaseEntityModelWithDB.lruSize * 4;
    private static final MessageExtendedDetailsModel ourInstance = new MessageExtendedDetailsModel();

    public static MessageExtendedDetailsModel getInstance() {
        return ourInstance;
    }

    private MessageExtendedDetailsModel() {
        super(lruSize);
        setEntityTable(new EntityTable(TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject enityJSON) {
        return new MessageExtendedData(enityJSON);
    }
}
