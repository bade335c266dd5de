/*
 * Adds one table for SpotlightReadCountsEntityModel, using the shared _id, id, data and uts layout
 * with IF NOT EXISTS, so running it again changes nothing.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.SpotlightReadCountsEntityModel;

@SuppressWarnings("CanBeFinal")
public class DbMigration34 {

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration34", "Begin");
        createSpotlightReadCountsTable(db);
        Log.d("DbMigration34", "Executed!");
    }

    /**
     * If the model's table object is of another type, the cast to EntityTable throws
     * ClassCastException before any SQL runs.
     */
    private static void createSpotlightReadCountsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) SpotlightReadCountsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
        Log.d("DbMigration34", "SPOTLIGHT_READ_COUNTS Table Created");
    }
}
