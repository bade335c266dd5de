/*
 * Creates the search_results table, which holds a data text, a uts number and a type in each row.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration29 {

    /**
     * Unlike the alerts table, uts is declared INTEGER here; IF NOT EXISTS leaves a search_results
     * table that is already present untouched.
     */
    private static final String SQL_CREATE_TABLE_SEARCH_STRING =
            "CREATE TABLE IF NOT EXISTS search_results (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "data" + TEXT_TYPE + COMMA_SEP +
                    "uts" + INTEGER_TYPE + COMMA_SEP +
                    "type" + TEXT_TYPE +
                    ")";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_SEARCH_STRING);
    }
}
