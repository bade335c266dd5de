/*
 * Adds a status text column with a DEFAULT clause to the messages table.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration23 {

    /**
     * SQLite applies the DEFAULT to existing rows and to any insert that omits status.
     */
    private static final String SQL_ADD_MESSAGE_STATUS =
            "ALTER TABLE messages ADD COLUMN " +
                    "status " + TEXT_TYPE + " DEFAULT active";

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration23", "Executed!");
        db.execSQL(SQL_ADD_MESSAGE_STATUS);
    }
}
