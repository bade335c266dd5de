/*
 * Makes no schema change; execute only writes a debug log line saying there is nothing to do.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbMigration8 {

    public static void execute(SQLiteDatabase db){
        String TAG = "DbMigration8";
        Log.d(TAG,"Executed! (Nothing to do");
    }

}
