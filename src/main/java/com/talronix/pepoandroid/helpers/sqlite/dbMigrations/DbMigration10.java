/*
 * Creates the notifications table if it is missing, with a notification id, kind, read flag,
 * pagination timestamp and data text in each row.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.REAL_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration10 {

    /**
     * _id INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that leaves it null gets a new
     * key; notification_id has no uniqueness constraint, so duplicate values are allowed.
     */
    private static final String SQL_CREATE_TABLE_NOTIFICATIONS =
            "CREATE TABLE IF NOT EXISTS notifications (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "notification_id" + INTEGER_TYPE + COMMA_SEP +
                    "kind" + TEXT_TYPE + COMMA_SEP +
                    "read" + INTEGER_TYPE + COMMA_SEP +
                    "pagination_timestamp" + REAL_TYPE + COMMA_SEP +
                    "data" + TEXT_TYPE +
                    ")";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_NOTIFICATIONS);
    }
}
