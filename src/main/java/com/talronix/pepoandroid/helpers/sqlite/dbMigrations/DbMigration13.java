/*
 * Logs a debug line and changes nothing, yet it still counts as migration 13 once it returns.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbMigration13 {

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration13", "Executed! (Nothing to do");
    }
}
