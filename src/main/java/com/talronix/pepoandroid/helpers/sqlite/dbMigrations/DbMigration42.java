/*
 * Adds one table, named by the first-reply-log message model's entity table, with the same
 * four-column layout (_id, id, data, uts) as the other entity tables. IF NOT EXISTS keeps a
 * repeated run from failing or touching existing rows.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageFirstReplyLogEntityModel;

public class DbMigration42 {
    private static String logTag = "DbMigration42";
    private static void createMessageFirstReplyLogs(SQLiteDatabase db) {
        String createMessageFirstReplyLogsStatement = "CREATE TABLE IF NOT EXISTS " +
                ((BaseEntityModelWithDB.EntityTable) MessageFirstReplyLogEntityModel.getInstance().getEntityTable()).TABLE_NAME+
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createMessageFirstReplyLogsStatement);
        Log.d(logTag,"MessageFirstReplyLogsTable done");
    }
    /**
     * Logs before and after the create, so a Begin line with no matching Executed! line shows that
     * the statement threw.
     */
    public static void execute(SQLiteDatabase db){
        Log.d(logTag,"Begin");
        createMessageFirstReplyLogs(db);
        Log.d(logTag,"Executed!");
    }
}
