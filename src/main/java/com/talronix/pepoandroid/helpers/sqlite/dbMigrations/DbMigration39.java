/*
 * Creates seven feed-related tables, each named by an entity-model singleton and guarded with IF
 * NOT EXISTS. Unlike the earlier layouts, id is TEXT here. The two content tables cast to
 * EntityTableWithCoreEntityIds and add status, entity reference, message, author and chat columns.
 * The other five cast to EntityTable and keep the base four columns. execute returns true once all
 * seven statements have run and signals failure only by letting an exception escape.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.EngagementCardsEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.ConversationsWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.UsersWEM;

public class DbMigration39 {

    /**
     * With TEXT affinity on id, a value bound as the number 42 is stored as the string '42'. This
     * differs from the INTEGER id columns of the conversation and message tables.
     */
    private static void createFeedActivityTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) FeedActivityEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";

        db.execSQL(sql);
    }

    private static void createMyActivityTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) MyActivityEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";

        db.execSQL(sql);
    }

    /**
     * The cast differs from the activity tables: reading TABLE_NAME through
     * EntityTableWithCoreEntityIds means the model must return that subtype, or ClassCastException
     * is thrown. entity_id and entity_type are TEXT, while message_id, author_id and chat_id are
     * INTEGER.
     */
    private static void createFeedContentTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTableWithCoreEntityIds) FeedContentEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL, status TEXT, entity_id TEXT, entity_type TEXT, message_id INTEGER, author_id INTEGER, chat_id INTEGER)";

        db.execSQL(sql);
    }

    /**
     * Uses the same column set as the feed content table, so rows of either table can be read with
     * one column list.
     */
    private static void createMyActivityContentTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTableWithCoreEntityIds) MyActivityContentEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL, status TEXT, entity_id TEXT, entity_type TEXT, message_id INTEGER, author_id INTEGER, chat_id INTEGER)";

        db.execSQL(sql);
    }

    private static void createConversationsWidgetsTable(SQLiteDatabase db){
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationsWEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";

        db.execSQL(sql);
        Log.d("DbMigration39", "createConversationsWidgetsTable done");
    }

    private static void createUsersWidgetsTable(SQLiteDatabase db){
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) UsersWEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";

        db.execSQL(sql);
        Log.d("DbMigration39", "createUsersWidgetsTable done");
    }

    private static void createEngagementCardsTable(SQLiteDatabase db){
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) EngagementCardsEM.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";

        db.execSQL(sql);
        Log.d("DbMigration39", "createEngagementCardsTable done");
    }



    /**
     * Content tables are created before their matching activity tables, though no statement
     * depends on another. The method returns true whenever it completes; a failing statement
     * throws from execSQL instead of producing false.
     */
    public static boolean execute(SQLiteDatabase db) {
        Log.d("DbMigration39", "Begin");

        // feed tables
        createFeedContentTable(db);
        createFeedActivityTable(db);
        createMyActivityContentTable(db);
        createMyActivityTable(db);
        createConversationsWidgetsTable(db);
        createUsersWidgetsTable(db);
        createEngagementCardsTable(db);

        Log.d("DbMigration39", "Executed!");
        return true;
    }

}
