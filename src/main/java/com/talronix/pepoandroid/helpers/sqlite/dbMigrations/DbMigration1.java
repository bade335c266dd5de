/*
 * Creates the schema_migrations table; as number one, it runs before every other migration when a
 * run starts at 1.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;

public class DbMigration1 {

    /**
     * Expands to "CREATE TABLE IF NOT EXISTS schema_migrations (_id INTEGER PRIMARY KEY, version
     * INTEGER)".
     */
    private static final String SQL_CREATE_TABLE_SCHEMA_MIGRATIONS =
            "CREATE TABLE IF NOT EXISTS schema_migrations (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "version" + INTEGER_TYPE +
                    ")";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_SCHEMA_MIGRATIONS);
    }
}
