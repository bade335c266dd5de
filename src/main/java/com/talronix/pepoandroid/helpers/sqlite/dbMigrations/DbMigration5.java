/*
 * Creates the messages table. It has an integer row key; integer message id, message index and
 * conversation id; text data and reactions; and separate real timestamps for the last update and
 * the last change to reactions.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

public class DbMigration5 {
    private static final String SQL_CREATE_TABLE_MESSAGES = "CREATE TABLE IF NOT EXISTS messages (" +
            "_id INTEGER PRIMARY KEY, " +
            "message_id INTEGER, " +
            "message_index INTEGER, " +
            "conversation_id INTEGER, " +
            "data TEXT, " +
            "reactions TEXT, " +
            "last_updated_timestamp REAL, " +
            "reactions_updated_timestamp REAL)";

    public static void execute(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_TABLE_MESSAGES);
    }
}
