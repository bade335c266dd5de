/*
 * Creates the user_locations table, which stores coordinates, place names, a location type and an
 * expiry time in each row.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.REAL_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration20 {

    /**
     * latitude, longitude and expiry_timestamp are REAL; migration 21 later adds place_id with
     * ALTER TABLE, because a column added to this string would not reach databases that have
     * already run this migration.
     */
    private static final String SQL_CREATE_TABLE_USER_LOCATIONS =
            "CREATE TABLE IF NOT EXISTS user_locations (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "latitude" + REAL_TYPE + COMMA_SEP +
                    "longitude" + REAL_TYPE + COMMA_SEP +
                    "city" + TEXT_TYPE + COMMA_SEP +
                    "country" + TEXT_TYPE + COMMA_SEP +
                    "display_text" + TEXT_TYPE + COMMA_SEP +
                    "vicinity" + TEXT_TYPE + COMMA_SEP +
                    "location_type" + TEXT_TYPE + COMMA_SEP +
                    "expiry_timestamp" + REAL_TYPE +
                    ")";

    /**
     * IF NOT EXISTS keeps an existing table exactly as it is.
     */
    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_USER_LOCATIONS);
    }
}
