/*
 * Does nothing; the class only fills number 15 so the sequence can continue.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

public class DbMigration15 {

    public static void execute(SQLiteDatabase db) {
    }
}
