/*
 * Adds a TEXT message_source column to pending_messages, where existing rows read NULL, and then
 * creates the extended message details entity table with the shared _id/id/data/uts layout.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageExtendedDetailsModel;

public class DbMigration43 {
    /**
     * Unlike the CREATE TABLE step, this ALTER has no existence guard. SQLite rejects adding a
     * column that is already present, so the step can run only once per database.
     */
    private static final String SQL_ALTER_TABLE_PENDING_MESSAGES_ADD_COLUMN_SOURCE = "ALTER TABLE pending_messages " +
            "ADD COLUMN message_source " +
            " TEXT" ;
    private static String logTag = "DbMigration43";

    private static void createMessageExtendedDetailsTable(SQLiteDatabase db) {
        String createMessageExtendedDetailsStatement = "CREATE TABLE IF NOT EXISTS " +
                ((BaseEntityModelWithDB.EntityTable) MessageExtendedDetailsModel.getInstance().getEntityTable()).TABLE_NAME+
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createMessageExtendedDetailsStatement);

        Log.d(logTag,"MessageExtendedDetailsTable done");
    }

    /**
     * Runs the ALTER before creating the table. An exception from the ALTER ends the method before
     * the table is created; when both statements succeed it returns true.
     */
    public static boolean execute(SQLiteDatabase db){
        String TAG = "DbMigration43";
        Log.d(TAG,"Executed!");
        db.execSQL(SQL_ALTER_TABLE_PENDING_MESSAGES_ADD_COLUMN_SOURCE);

        createMessageExtendedDetailsTable(db);
        return true;
    }
}
