/*
 * Creates the visual_feeds table, keyed by _id, with feed and view identifiers and the feed data
 * stored as text.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.REAL_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration12 {

    /**
     * Migrations 24 and 25 add sorting_key and recent_activity_stats to this table, which works
     * only because this migration has a lower number and so runs first.
     */
    private static final String SQL_CREATE_TABLE_FEEDS =
            "CREATE TABLE IF NOT EXISTS visual_feeds (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "feed_id" + TEXT_TYPE + COMMA_SEP +
                    "view_name" + TEXT_TYPE + COMMA_SEP +
                    "feed_data" + TEXT_TYPE + COMMA_SEP +
                    "pagination_timestamp" + REAL_TYPE + COMMA_SEP +
                    "updated_timestamp" + REAL_TYPE +
                    ")";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_FEEDS);
    }
}
