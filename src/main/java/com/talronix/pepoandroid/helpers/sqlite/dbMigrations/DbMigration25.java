/*
 * Adds a recent_activity_stats text column to the visual_feeds table.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration25 {

    /**
     * No DEFAULT is given, so every existing feed row reads NULL here until it is written.
     */
    private static final String SQL_ADD_RECENT_STATS =
            "ALTER TABLE visual_feeds ADD COLUMN " +
                    "recent_activity_stats " + TEXT_TYPE;

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration25", "Executed!");
        db.execSQL(SQL_ADD_RECENT_STATS);
    }
}
