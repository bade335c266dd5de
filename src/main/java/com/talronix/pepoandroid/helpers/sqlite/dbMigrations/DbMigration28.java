/*
 * Creates the alerts table, taking its name from the entity table that AlertsEntityModel reports
 * instead of from a literal. It runs as migration 28 and logs its start and end.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.AlertsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.REAL_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration28 {

    private static String logTag = "DbMigration28";


    private static void createAlertsTable(SQLiteDatabase db) {
        // The cast throws ClassCastException if getEntityTable returns another type, and
        // RunMigrations turns that into a failed run.
        BaseEntityModelWithDB.EntityTable table = (BaseEntityModelWithDB.EntityTable) AlertsEntityModel.getInstance().getEntityTable();
        // The columns are _id, a text id, a text data payload and a REAL uts; if TABLE_NAME
        // changes, only databases that have not yet run migration 28 get the new name.
        String SQL_CREATE_TABLE_ALERTS =
                "CREATE TABLE IF NOT EXISTS " + table.TABLE_NAME + " (" +
                        "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                        "id" + TEXT_TYPE + COMMA_SEP +
                        "data" + TEXT_TYPE + COMMA_SEP +
                        "uts" + REAL_TYPE +
                        ")";
        db.execSQL(SQL_CREATE_TABLE_ALERTS);
        Log.d(logTag, "createAlertsTable done");
    }


    public static void execute(SQLiteDatabase db) {
        Log.d(logTag, "Begin");
        createAlertsTable(db);
        Log.d(logTag, "Executed!");
    }
}
