/*
 * Singleton entity model for replies, kept in replies_table with extra parent-message and position
 * columns. Its cache is three times the message cache. buildReplies loads the requested replies
 * from the database, collects the include and attachment ids of each reply found through
 * CachedEntityGetter, and then loads those ids through IncludedEntityModel. Replies have to load
 * first, because the included ids come from them.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Message;

import android.content.ContentValues;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReplyEntityModel extends BaseEntityModelWithDB {

    /**
     * Derived from MessageEntityModel.lruSize. It must stay above ourInstance so the constructor
     * does not receive 0.
     */
    protected static int lruSize = MessageEntityModel.lruSize * 3;
    private static final ReplyEntityModel ourInstance = new ReplyEntityModel();

    public static ReplyEntityModel getInstance() {
        return ourInstance;
    }

    private ReplyEntityModel() {
        super(lruSize);
        setEntityTable(new ReplyTable(ReplyTable.TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject enityJSON) {
        return new ReplyData(enityJSON);
    }

    @Override
    protected ContentValues convertJsonToContentValues(String enityId, JSONObject enityJSON) {
        ContentValues replyContentValue = super.convertJsonToContentValues(enityId, enityJSON);
        // The JSON key parent_message_id is stored in the column named message_id. A missing key
        // is stored as 0, and a missing position as -1.
        replyContentValue.put(ReplyTable.COLUMN_PARENT_MESSAGE, enityJSON.optLong("parent_message_id", 0));
        replyContentValue.put(ReplyTable.COLUMN_POSITION, enityJSON.optInt(ReplyTable.COLUMN_POSITION, -1));
        return replyContentValue;
    }

    /*
    Fetch Entities from DB
     */
    public void buildReplies(ArrayList<String> replyIds){
        /* Fetch Replies from DB */
        selectEntitiesByIds(replyIds);
        // Replies that CachedEntityGetter cannot supply are skipped, and their includes are not
        // loaded.
        ArrayList<String> includeIds = new ArrayList<>();
        for(String replyId : replyIds){
            // Each id must parse as a long; Long.parseLong throws NumberFormatException otherwise.
            ReplyData replyData = CachedEntityGetter.getInstance().getReplyData(Long.parseLong(replyId));
            if(replyData != null){
                for(String include : replyData.getIncludes()) {
                    includeIds.add(include);
                }
                for(String attachment : replyData.getAttachments()) {
                    includeIds.add(attachment);
                }
            }
        }
        /* Fetch Included Entities */
        IncludedEntityModel.getInstance().selectEntitiesByIds(includeIds);
    }

    /*
     Reply Table
     */
    public static class ReplyTable extends BaseEntityModelWithDB.EntityTable {
        /**
         * Adds only constant names to EntityTable. COLUMN_PARENT_MESSAGE holds the parent id even
         * though its column name is message_id.
         */
        public static final String TABLE_NAME = "replies_table";
        public static final String COLUMN_PARENT_MESSAGE = "message_id";
        public static final String COLUMN_POSITION = "position";

        public ReplyTable(String tableName) {
            super(tableName);
        }
    }
}
