/*
 * Adds a pending_messages table that extends the shared _id, id, data and uts layout with
 * conversation, parent message and local media link columns, plus retrial_count, message_type and
 * status.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

public class DbMigration36 {

    private static final String SQL_CREATE_TABLE_PENDING_MESSAGE =
            "CREATE TABLE IF NOT EXISTS pending_messages" +
                    " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL, conversation_id INTEGER," +
                    " parent_message_id INTEGER, local_media_id INTEGER, retrial_count INTEGER, message_type TEXT, status INTEGER)";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_PENDING_MESSAGE);
    }
}
