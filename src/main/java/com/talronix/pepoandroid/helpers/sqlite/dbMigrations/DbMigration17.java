/*
 * Only logs a debug line; it exists so that migration number 17 is found and recorded.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbMigration17 {

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration17", "Executed! (Nothing to do");
    }
}
