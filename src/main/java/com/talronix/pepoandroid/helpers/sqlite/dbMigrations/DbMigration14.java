/*
 * Adds a nullable replies text column to the messages table.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration14 {

    /**
     * ALTER TABLE ADD COLUMN fails if replies already exists, which aborts the whole migration
     * run; existing rows get NULL in the new column.
     */
    private static final String SQL_ALTER_TABLE_MESSAGES_ADD_COLUMN_REPLIES_DATA =
            "ALTER TABLE messages ADD COLUMN " +
                    "replies " + TEXT_TYPE;

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration14", "Executed!");
        db.execSQL(SQL_ALTER_TABLE_MESSAGES_ADD_COLUMN_REPLIES_DATA);
    }
}
