/*
 * Adds two feed tables named by UFContentEM and UFActivityEM. The content table uses the TEXT id
 * layout with core entity columns, and the activity table uses the base four columns. execute
 * creates content before activity and logs after each, so a missing "done" line shows which
 * statement failed.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFContentEM;

public class DbMigration40 {

    private static String logTag = "DbMigration40";

    /**
     * Must cast to EntityTableWithCoreEntityIds, which matches the extra status, entity_id,
     * entity_type, message_id, author_id and chat_id columns created here; any other subtype
     * throws ClassCastException.
     */
    private static void createUserProfileContentTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTableWithCoreEntityIds) UFContentEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL, status TEXT, entity_id TEXT, entity_type TEXT, message_id INTEGER, author_id INTEGER, chat_id INTEGER)";

        db.execSQL(sql);
        Log.d(logTag, "createUserProfileContentTable done");
    }

    private static void createUserProfileActivityTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) UFActivityEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";

        db.execSQL(sql);
        Log.d(logTag, "createUserProfileActivityTable done");
    }

    public static void execute(SQLiteDatabase db) {
        Log.d(logTag, "Begin");
        createUserProfileContentTable(db);
        createUserProfileActivityTable(db);
        Log.d(logTag, "Executed!");
    }

}
