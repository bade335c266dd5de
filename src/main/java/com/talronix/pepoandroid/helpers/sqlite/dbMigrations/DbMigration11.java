/*
 * Creates the recent_emojis table if it does not already exist, with one row per emoji holding its
 * value, resource name and creation time.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.REAL_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration11 {

    /**
     * Only _id is a key, so nothing stops the same emoji_value from being stored twice, and IF NOT
     * EXISTS turns a rerun into a no-op.
     */
    private static final String SQL_CREATE_TABLE_RECENT_EMOJIS =
            "CREATE TABLE IF NOT EXISTS recent_emojis (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "emoji_value" + TEXT_TYPE + COMMA_SEP +
                    "emoji_resource_name" + INTEGER_TYPE + COMMA_SEP +
                    "creation_timestamp" + REAL_TYPE +
                    ")";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_RECENT_EMOJIS);
    }
}
