/*
 * Singleton entity model for chat messages. The base row data is stored alongside conversation_id
 * and position columns, so a conversation can be read one page at a time. fetchMessages selects a
 * page by position range and uses each row only to find its message_id. It then takes the
 * MessageData from CachedEntityGetter and gathers reply ids, include and attachment ids, and
 * message ids. These lists go back in a MessageResultSet so the caller can load the related
 * entities next.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.MessageData;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageEntityModel extends BaseEntityModelWithDB {

    /**
     * Four times the base LRU size. MessageReactionsEntityModel and ReplyEntityModel multiply this
     * field to size their own caches, so changing it scales theirs too.
     */
    public static int lruSize = BaseEntityModelWithDB.lruSize * 4;
    private static final MessageEntityModel ourInstance = new MessageEntityModel();

    public static MessageEntityModel getInstance() {
        return ourInstance;
    }

    private MessageEntityModel() {
        // Passes lruSize to the base cache. This relies on lruSize being declared above
        // ourInstance; in the other order it would still be 0 when the constructor runs.
        super(lruSize);
        setEntityTable(new EntityTable(MessageTable.TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject enityJSON) {
        return new MessageData(enityJSON);
    }

    @Override
    protected ContentValues convertJsonToContentValues(String enityId, JSONObject enityJSON) {
        // Base columns are filled first, and then the two paging columns are added from the JSON
        // keys of the same names. A missing conversation id is stored as 0. A missing position is
        // stored as -1, so such a row never falls into a page where page is at least 1, because
        // page 1 needs position > 0.
        ContentValues messageContentValue = super.convertJsonToContentValues(enityId, enityJSON);
        messageContentValue.put(MessageTable.COLUMN_CONVERSATION_ID, enityJSON.optLong(MessageTable.COLUMN_CONVERSATION_ID, 0));
        messageContentValue.put(MessageTable.COLUMN_POSITION, enityJSON.optInt(MessageTable.COLUMN_POSITION, -1));
        return messageContentValue;
    }

    /**
     * Reads one page of a conversation, with pages starting at 1. Page n covers positions above
     * messageListPageSize*(n-1) up to messageListPageSize*n. With a threshold of 20, page 2 is positions 21
     * to 40, returned in ascending order.
     */
    public MessageResultSet fetchMessages(int page, long conversationId) {

        String selectQuery = "SELECT * FROM " + MessageTable.TABLE_NAME + " WHERE " +
                MessageTable.COLUMN_CONVERSATION_ID + " = " + conversationId +
                " AND " + MessageTable.COLUMN_POSITION + " > " + AppGlobals.messageListPageSize * (page - 1) +
                " AND " + MessageTable.COLUMN_POSITION + " <= " + AppGlobals.messageListPageSize * (page) +
                " order by " + MessageTable.COLUMN_POSITION + " ASC ";
        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();

        JSONObject responseJson = new JSONObject();

        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = 0;
        MessageData messageData;
        ArrayList<MessageData> messages = new ArrayList<>();
        ArrayList<String> replyIds = new ArrayList<>();
        ArrayList<String> includeIds = new ArrayList<>();
        ArrayList<String> messageIds = new ArrayList<>();
        int activeCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    JSONObject obj = null;
                    try {
                        // The data column is parsed only to obtain message_id. The MessageData
                        // returned comes from CachedEntityGetter, not from this row's JSON.
                        String data = cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_DATA));
                        obj = new JSONObject(data);
                        // optLong yields 0 when message_id is absent, and that 0 is then looked up
                        // as an id.
                        long entityId = obj.optLong("message_id");
                        messageData = CachedEntityGetter.getInstance().getMessageData(entityId);
                        for (Long recentReplyId : messageData.getRecentReplyIds()) {
                            replyIds.add(String.valueOf(recentReplyId));
                        }
                        // Includes and attachments both go into one list, because the caller loads
                        // both kinds through the included-entity model.
                        for (String include : messageData.getIncludes()) {
                            includeIds.add(include);
                        }
                        for (String attachment : messageData.getAttachments()) {
                            includeIds.add(attachment);
                        }
                        messages.add(messageData);
                        messageIds.add(String.valueOf(entityId));
                        count++;
                        // Inactive messages are still added to messages and counted in count;
                        // activeCount tracks only those where isActive is true.
                        if (messageData.isActive()) {
                            activeCount ++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure on a row ends the loop. Later rows are dropped, count stays
                        // below the page size, and the page reports as incomplete.
                        break;
                    }
                } while (cursor.moveToNext());
            } finally {
                // Closing in finally releases the cursor even when the loop stops early.
                cursor.close();
            }
        } else if (cursor != null) {
            // A non-null cursor with no rows still has to be closed. In that case every list comes
            // back empty.
            cursor.close();
        }

        // The page counts as complete only when exactly messageListPageSize rows were read; fewer rows
        // give false.
        MessageResultSet resultSet = new MessageResultSet(messages, replyIds, includeIds, messageIds, count == AppGlobals.messageListPageSize, activeCount);
        return resultSet;
    }


    /**
     * The conversation and position column names also serve as the JSON keys read in
     * convertJsonToContentValues, so renaming a column changes which JSON field is stored.
     */
    public static abstract class MessageTable implements BaseColumns {
        public static final String TABLE_NAME = "messages_table";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_UTS = "uts";
        public static final String COLUMN_CONVERSATION_ID = "conversation_id";
        public static final String COLUMN_POSITION = "position";
    }

    /**
     * Holds references to the lists built in fetchMessages without copying them, so changes made
     * through the getters are visible to every holder of this object.
     */
    public static class MessageResultSet {

        private boolean isPageComplete = false;
        private ArrayList<MessageData> messages;
        private ArrayList<String> replyIds;
        private ArrayList<String> includedEntities;
        private ArrayList<String> messageIds;
        private int activeMessages = 0;

        public MessageResultSet(ArrayList<MessageData> messages, ArrayList<String> replyIds,
                                ArrayList<String> includedEntities, ArrayList<String> messageIds,
                                boolean isPageComplete, int activeMessages) {
            this.messages = messages;
            this.replyIds = replyIds;
            this.includedEntities = includedEntities;
            this.isPageComplete = isPageComplete;
            this.messageIds = messageIds;
            this.activeMessages = activeMessages;
        }

        public int getActiveMessages() {
            return activeMessages;
        }

        public ArrayList<MessageData> getMessages() {
            return messages;
        }

        public boolean isPageComplete() {
            return isPageComplete;
        }

        public ArrayList<String> getReplyIds() {
            return replyIds;
        }

        public ArrayList<String> getIncludedEntities() {
            return includedEntities;
        }

        public ArrayList<String> getMessageIds() {
            return messageIds;
        }
    }

}
