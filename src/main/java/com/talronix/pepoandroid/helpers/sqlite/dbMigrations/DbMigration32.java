/*
 * Only logs a debug line; it exists so that migration number 32 is found and recorded.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbMigration32 {

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration32", "Executed! (Nothing to do");
    }
}
