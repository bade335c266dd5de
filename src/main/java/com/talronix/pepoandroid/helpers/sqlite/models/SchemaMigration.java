/*
 * Tracks applied database migrations in the schema_migrations table: addExecutedMigration appends
 * a version row, and getLastMigrationVersion reads the version from the row with the highest _ID.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

public class SchemaMigration {

    /**
     * Returns the most recently inserted version, not the largest: after inserting 3 and then 2 it
     * returns 2. It returns 0 when the table is empty.
     */
    public int getLastMigrationVersion(SQLiteDatabase db){
        String[] projection = { SchemaMigration.SchemaMigrationTable._ID,
                SchemaMigration.SchemaMigrationTable.COLUMN_VERSION
        };
        int version = 0;
        try {
            Cursor c = db.query(SchemaMigrationTable.TABLE_NAME, projection, null, null,
                    null, null,
                    SchemaMigrationTable._ID + " DESC",
                    "1");

            // Either we didn't have query results, or we didn't get a version
            if (c == null || !c.moveToFirst()) {
                if (c != null) {
                    c.close();
                }
                return 0;
            }
            // Extract the version
            version = c.getInt(c.getColumnIndex(SchemaMigrationTable.COLUMN_VERSION));
            c.close();

        } catch (SQLiteException e) {
            // Any SQLiteException, such as a missing table, leaves version at 0, and 0 is
            // returned.
            if (e.getMessage().toString().contains("no such table")) {
                // do nothing.
            }
        }
        return version;
    }

    public void addExecutedMigration(SQLiteDatabase db, int version) {
        // Zero and negative versions are skipped, so 0 stays the value that means no migration is
        // recorded.
        if (version > 0) {
            ContentValues values = new ContentValues();
            values.put(SchemaMigrationTable.COLUMN_VERSION, version);
            db.insert(SchemaMigrationTable.TABLE_NAME, null, values);
        }
    }

    public abstract static class SchemaMigrationTable implements BaseColumns {
        public static final String TABLE_NAME = "schema_migrations";
        public static final String COLUMN_VERSION = "version";
    }
}
