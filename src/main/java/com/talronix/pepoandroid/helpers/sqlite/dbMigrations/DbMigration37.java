/*
 * Adds a local_media table with the shared _id, id, data and uts columns plus original and
 * processed paths, a server URL, a media type and a state, created only if absent.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

public class DbMigration37 {

    private static final String SQL_CREATE_TABLE_LOCAL_MEDIA =
            "CREATE TABLE IF NOT EXISTS local_media" +
                    " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL, original_path TEXT," +
                    " processed_path TEXT, server_url TEXT, media_type INTEGER, state INTEGER)";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_LOCAL_MEDIA);
    }
}
