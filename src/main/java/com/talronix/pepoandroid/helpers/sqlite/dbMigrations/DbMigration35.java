/*
 * Replaces the users table with a fresh one in the shared _id, id, data and uts layout, then
 * empties eight named tables. execute runs drop, then create, then flush, so afterwards users
 * exists and every listed table is empty, with no rows carried over.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.SpotlightReadCountsEntityModel;

public class DbMigration35 {

    private static final String TAG = "DbMigration35";

    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration35", "Begin");
        dropOldUsersTable(db);
        createNewTableUsers(db);
        flushDB(db);
        Log.d("DbMigration35", "Executed!");
    }

    private static void createNewTableUsers(SQLiteDatabase db) {
        SpotlightReadCountsEntityModel.getInstance().getEntityTable();
        // The statement is built from concatenated pieces but resolves to the same four-column
        // layout as the entity tables, with users as a fixed name rather than one read from a
        // model.
        String sql = "CREATE TABLE IF NOT EXISTS users ("
                + "_id" + " INTEGER"
                + " PRIMARY KEY"
                + ", " + "id" + " INTEGER"
                + ", " + "data" + " TEXT"
                + ", " + "uts" + " REAL"
                + ")";
        db.execSQL(sql);
        Log.d("DbMigration35", "USERS Table Created");
    }

    private static void dropOldUsersTable(SQLiteDatabase db) {
        String sqlUser = "DROP TABLE IF EXISTS users";
        db.execSQL(sqlUser);
    }


    /**
     * Each delete with a null where-clause and null arguments removes every row of its table.
     * SQLiteDatabase.delete throws if a named table does not exist, so every table listed here
     * must already be present.
     */
    private static void flushDB(SQLiteDatabase db){
        Log.d("DbMigration35", "Flushing Database.");

        db.delete("chat_soft_anchors", null, null);
        Log.d("DbMigration35", "cleared chat_soft_anchors");
        db.delete("crash_record", null, null);
        Log.d("DbMigration35", "cleared crash_record");
        db.delete("messages", null, null);
        Log.d("DbMigration35", "cleared messages");
        db.delete("notifications", null, null);
        Log.d("DbMigration35", "cleared notifications");
        db.delete("recent_emojis", null, null);
        Log.d("DbMigration35", "cleared recent_emojis");
        db.delete("users", null, null);
        Log.d("DbMigration35", "cleared users");
        db.delete("user_locations", null, null);
        Log.d("DbMigration35", "cleared user_locations");
        db.delete("visual_feeds", null, null);
        Log.d("DbMigration35", "cleared visual_feeds");

        Log.d("DbMigration35", "Database Flushed");
    }
}
