/*
 * Adds a sorting_key text column with a DEFAULT clause to the visual_feeds table that migration 12
 * creates.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration24 {

    /**
     * Existing feed rows take the DEFAULT value when this column is added.
     */
    private static final String SQL_ADD_SORTING_KEY =
            "ALTER TABLE visual_feeds ADD COLUMN " +
                    "sorting_key " + TEXT_TYPE + " DEFAULT pagination_timestamp";

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration24", "Executed!");
        db.execSQL(SQL_ADD_SORTING_KEY);
    }
}
