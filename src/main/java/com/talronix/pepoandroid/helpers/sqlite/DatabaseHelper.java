/*
 * Opens the pepodb SQLite database and sends both first creation and every upgrade through the
 * same numbered migration runner.
 */
package com.talronix.pepoandroid.helpers.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 43;

    // Database Name
    public static final String DATABASE_NAME = "pepodb";

    public DatabaseHelper(Context context) {
        // Raising DATABASE_VERSION to n makes the next open call onUpgrade, which runs the missing
        // migrations up to n.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        RunMigrations runMigrations = new RunMigrations();
        runMigrations.perform(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RunMigrations runMigrations = new RunMigrations();
        runMigrations.perform(db);
    }

    /**
     * Because this override is empty, opening with a lower version leaves the schema untouched
     * instead of the base class throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
