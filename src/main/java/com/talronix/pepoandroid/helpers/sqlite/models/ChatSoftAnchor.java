/*
 * Stores one soft anchor per chat, a message id plus an int offset, in the chat_soft_anchors
 * table, looked up by chat_id. The class is both a plain value holder and its own data access
 * object: the query and write methods act on their arguments rather than on this instance, and
 * they reach the database through AppGlobals.databaseHelper. addOrUpdateChatSoftAnchor is the
 * combined entry point: it looks up the chat, then inserts when no row exists and updates the
 * matching rows otherwise. Each database method rejects chat ids below 1.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.talronix.pepoandroid.helpers.AppGlobals;

public class ChatSoftAnchor {

    /**
     * Column names for the table; _ID comes from BaseColumns.
     */
    public static abstract class ChatSoftAnchorTable implements BaseColumns {
        public static final String TABLE_NAME = "chat_soft_anchors";
        public static final String COLUMN_CHAT_ID = "chat_id";
        public static final String COLUMN_ANCHORING_MESSAGE_ID = "anchoring_message_id";
        public static final String COLUMN_ANCHORING_MESSAGE_OFFSET = "anchoring_message_offset";
    }

    /**
     * Row id, filled only when an anchor is read back by getChatSoftAnchor; anchors built with the
     * three-argument constructor keep 0.
     */
    long id;
    long chatId;
    long anchoringMessageId;
    int anchoringMessageOffset;

    public ChatSoftAnchor(){}

    public ChatSoftAnchor(long chatId, long anchoringMessageId, int anchoringMessageOffset){
        this.chatId = chatId;
        this.anchoringMessageId = anchoringMessageId;
        this.anchoringMessageOffset = anchoringMessageOffset;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setAnchoringMessageId(long anchoringMessageId) {
        this.anchoringMessageId = anchoringMessageId;
    }

    public void setAnchoringMessageOffset(int anchoringMessageOffset) {
        this.anchoringMessageOffset = anchoringMessageOffset;
    }

    public long getId() {
        return id;
    }

    public long getChatId() {
        return chatId;
    }

    public long getAnchoringMessageId() {
        return anchoringMessageId;
    }

    public int getAnchoringMessageOffset() {
        return anchoringMessageOffset;
    }

    /**
     * Returns the first row matching chatId, or null when chatId is below 1 or no row exists.
     * Reading by getColumnIndex works because every column read here is in the projection.
     */
    public ChatSoftAnchor getChatSoftAnchor(long chatId){
        ChatSoftAnchor chatSoftAnchor = null;

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
        if(chatId < 1) return chatSoftAnchor;

        String[] projection = {
                ChatSoftAnchorTable._ID,
                ChatSoftAnchorTable.COLUMN_CHAT_ID,
                ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_ID,
                ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_OFFSET
        };

        String selection = ChatSoftAnchorTable.COLUMN_CHAT_ID + " = ?";
        String[] selectionArgs = {String.valueOf(chatId)};

        Cursor cursor  = db.query(ChatSoftAnchorTable.TABLE_NAME, projection,selection,selectionArgs,
                null,null,null);

        if(cursor != null && cursor.moveToFirst()){
            chatSoftAnchor = new ChatSoftAnchor();

            chatSoftAnchor.setId(cursor.getLong(cursor.getColumnIndex(ChatSoftAnchorTable._ID)));
            chatSoftAnchor.setChatId(cursor.getLong(cursor.getColumnIndex(ChatSoftAnchorTable.COLUMN_CHAT_ID)));
            chatSoftAnchor.setAnchoringMessageId(cursor.getLong(cursor.getColumnIndex(ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_ID)));
            chatSoftAnchor.setAnchoringMessageOffset(cursor.getInt(cursor.getColumnIndex(ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_OFFSET)));
        }

        if(cursor != null) cursor.close();

        return chatSoftAnchor;
    }

    /**
     * Returns the new row id. It returns -1 for a null anchor, for a chat id below 1, or when an
     * exception occurs, which is printed. It does not look for an existing row itself;
     * addOrUpdateChatSoftAnchor makes that check.
     */
    public long addChatSoftAnchor(ChatSoftAnchor chatSoftAnchor){
        long id = -1;

        try {
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
            if (chatSoftAnchor == null || chatSoftAnchor.getChatId() < 1) return id;

            ContentValues values = new ContentValues();
            values.put(ChatSoftAnchorTable.COLUMN_CHAT_ID, chatSoftAnchor.getChatId());
            values.put(ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_ID, chatSoftAnchor.getAnchoringMessageId());
            values.put(ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_OFFSET, chatSoftAnchor.getAnchoringMessageOffset());

            id = db.insert(ChatSoftAnchorTable.TABLE_NAME, null, values);

        } catch (Exception e){
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Rewrites every row whose chat_id matches and returns how many rows changed, not a row id. It
     * returns 0 for a null anchor, a chat id below 1, no matching row, or a caught exception.
     */
    public int updateChatSoftAnchor(ChatSoftAnchor chatSoftAnchor){
        int updatedRowId = 0;
        try {
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
            if (chatSoftAnchor == null || chatSoftAnchor.getChatId() < 1) return updatedRowId;

            String selection = ChatSoftAnchorTable.COLUMN_CHAT_ID + " = ?";
            String[] selectionArgs = {String.valueOf(chatSoftAnchor.getChatId())};

            ContentValues values = new ContentValues();
            values.put(ChatSoftAnchorTable.COLUMN_CHAT_ID, chatSoftAnchor.getChatId());
            values.put(ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_ID, chatSoftAnchor.getAnchoringMessageId());
            values.put(ChatSoftAnchorTable.COLUMN_ANCHORING_MESSAGE_OFFSET, chatSoftAnchor.getAnchoringMessageOffset());

            updatedRowId = db.update(ChatSoftAnchorTable.TABLE_NAME,values,selection,selectionArgs);

        } catch (Exception e){
            e.printStackTrace();
        }

        return updatedRowId;
    }

    /**
     * Example: for chat 42 with no stored row, it inserts and returns the new row id. If a row
     * exists, it updates it and returns the count of updated rows instead. The result is therefore
     * a row id on one branch and a row count on the other, while -1 comes only from a rejected
     * chat id or a failed insert.
     */
    public long addOrUpdateChatSoftAnchor(long chatId, long anchoringMessageId, int anchoringMessageOffset){
        long id = -1;

        ChatSoftAnchor chatSoftAnchor = new ChatSoftAnchor(chatId,anchoringMessageId,anchoringMessageOffset);

        if(chatSoftAnchor == null || chatSoftAnchor.getChatId() < 1) return id;

        // Only whether a row exists decides between insert and update; the stored message id and
        // offset are not compared with the new ones.
        ChatSoftAnchor chatSoftAnchorDb = chatSoftAnchor.getChatSoftAnchor(chatSoftAnchor.getChatId());
        if(chatSoftAnchorDb == null){
            id = chatSoftAnchor.addChatSoftAnchor(chatSoftAnchor);
        }else{
            id = chatSoftAnchor.updateChatSoftAnchor(chatSoftAnchor);
        }

        return id;
    }

}
