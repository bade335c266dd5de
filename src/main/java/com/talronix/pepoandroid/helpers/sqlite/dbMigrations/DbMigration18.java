/*
 * Only logs a debug line; it exists so that migration number 18 is found and recorded.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbMigration18 {

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration18", "Executed! (Nothing to do");
    }
}
