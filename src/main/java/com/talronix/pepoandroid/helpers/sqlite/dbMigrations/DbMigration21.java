/*
 * Adds a place_id text column to the user_locations table that migration 20 creates.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration21 {


    private static final String SQL_ALTER_TABLE_USER_LOCATIONS =
            "ALTER TABLE user_locations ADD COLUMN " +
                    "place_id " + TEXT_TYPE;

    /**
     * This runs after migration 20 in the same loop, so the table exists; a duplicate place_id
     * column makes execSQL throw.
     */
    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration21", "Executed!");
        db.execSQL(SQL_ALTER_TABLE_USER_LOCATIONS);
    }
}
