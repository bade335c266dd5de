/*
 * Adds an all_counts text column to the messages table.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration19 {

    static JSONObject jsonObject = new JSONObject();

    /**
     * With DEFAULT '', existing rows and any insert that omits all_counts get an empty string
     * rather than NULL.
     */
    private static final String SQL_ADD_MESSAGE_STATS =
            "ALTER TABLE messages ADD COLUMN " +
                    "all_counts " + TEXT_TYPE + " DEFAULT ''";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_ADD_MESSAGE_STATS);
    }
}
