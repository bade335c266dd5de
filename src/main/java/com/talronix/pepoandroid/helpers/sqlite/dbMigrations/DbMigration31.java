/*
 * Only logs that it ran; it exists so that migration number 31 is found and recorded.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbMigration31 {

    public static void execute(SQLiteDatabase db) {
        Log.d("Running migration", "DbMigration31");
    }
}
