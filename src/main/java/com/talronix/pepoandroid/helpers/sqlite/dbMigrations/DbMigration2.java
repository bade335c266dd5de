/*
 * Creates the chat_soft_anchors table with integer chat_id, anchoring_message_id and
 * anchoring_message_offset columns.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;

public class DbMigration2 {

    /**
     * Only _id is a primary key, so chat_id is not unique at the schema level, and nothing here
     * limits a chat to one row.
     */
    private static final String SQL_CREATE_TABLE_CHAT_SOFT_ANCHORS =
            "CREATE TABLE IF NOT EXISTS chat_soft_anchors (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "chat_id" + INTEGER_TYPE + COMMA_SEP +
                    "anchoring_message_id" + INTEGER_TYPE + COMMA_SEP +
                    "anchoring_message_offset" + INTEGER_TYPE +
                    ")";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_CHAT_SOFT_ANCHORS);
    }
}
