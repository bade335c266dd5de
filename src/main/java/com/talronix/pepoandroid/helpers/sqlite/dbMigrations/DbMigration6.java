/*
 * Leaves the schema unchanged; execute takes the database and does nothing with it.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

public class DbMigration6 {

    public static void execute(SQLiteDatabase db){
    }
}
