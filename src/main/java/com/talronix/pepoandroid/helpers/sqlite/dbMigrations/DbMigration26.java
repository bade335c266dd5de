/*
 * Adds a message_params text column to the messages table; rows that existed before read NULL in
 * it.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration26 {

    /**
     * The ALTER fails if message_params already exists, which stops the run.
     */
    private static final String SQL_ADD_TEMP_PARAMS =
            "ALTER TABLE messages ADD COLUMN " +
                    "message_params " + TEXT_TYPE;

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration24", "Executed!");
        db.execSQL(SQL_ADD_TEMP_PARAMS);
    }
}
