/*
 * Makes no schema change; execute only logs, leaving the database untouched.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbMigration4 {

    public static void execute(SQLiteDatabase db) {
        // nothing to do.
        Log.d("DbMigration4", "Executed! (Nothing to do)");
    }
}
