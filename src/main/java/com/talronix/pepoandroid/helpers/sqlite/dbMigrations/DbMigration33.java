/*
 * Creates the storage tables for the conversation-related entity models and rebuilds the tag table
 * as one schema migration step. execute runs the conversation group first and the tag group
 * second. Each helper asks an entity model singleton for its table name and issues one CREATE
 * TABLE IF NOT EXISTS statement with the same four columns: _id, id, data and uts. Because of IF
 * NOT EXISTS, running the step again leaves existing conversation tables and their rows untouched,
 * while the tags table is dropped on every run.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationAssociationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationExtendedDetailsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationHostsInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationPermissionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationRelationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationShareInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.HostInboxStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;

@SuppressWarnings("CanBeFinal")
public class DbMigration33 {

    /**
     * Takes an open database and returns nothing, so a failed statement surfaces as an
     * SQLException thrown from execSQL rather than as a result value.
     */
    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration33", "Begin");
        createConversationEntitiesTable(db);

        createTagEntitiesTable(db);

        Log.d("DbMigration33", "Executed!");
    }

    /**
     * Creates ten tables, one per conversation sub-entity, in a fixed sequence. No statement
     * refers to another table, so the sequence only decides the order of the log lines and which
     * statements have already run if a later one throws.
     */
    private static void createConversationEntitiesTable(SQLiteDatabase db) {
        Log.d("DbMigration33", "Creating Conversation Entities Table");
        createConversationTable(db);
        createConversationExtendedDetailsTable(db);
        createConversationPermissionsTable(db);
        createConversationRelationsTable(db);
        createConversationReadCountsTable(db);
        createConversationAssociationsTable(db);
        createConversationStatsTable(db);
        createConversationShareInfoTable(db);
        createConversationHostsInfoTable(db);
        createConversationInboxStatsTable(db);
        Log.d("DbMigration33", "Conversation Entities Table created.");
    }

    /**
     * The cast to EntityTable is needed to read TABLE_NAME; if getEntityTable returned another
     * type, this line would throw ClassCastException before any SQL runs. _id INTEGER PRIMARY KEY
     * is SQLite's rowid alias, so it is filled in automatically when an insert omits it, while id
     * is a separate INTEGER column with no uniqueness constraint, so the schema does not reject
     * duplicate ids.
     */
    private static void createConversationTable(SQLiteDatabase db) {
        String createStmt = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationEntityModel.getInstance().getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        // Logging the full statement between $$ markers shows the resolved table name and the
        // exact text, including any stray spaces at either end.
        Log.d("DbMigration33","createConversationTable sql = $$" + createStmt + "$$");
        db.execSQL(createStmt);
    }

    /**
     * Same layout as the conversation table; only the table name, read from the extended-details
     * model, differs.
     */
    private static void createConversationExtendedDetailsTable(SQLiteDatabase db) {
        String createStmt = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationExtendedDetailsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        Log.d("DbMigration33","createConversationExtendedDetailsTable sql = $$" + createStmt + "$$");
        db.execSQL(createStmt);
    }

    private static void createConversationPermissionsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationPermissionsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    private static void createConversationRelationsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationRelationsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    private static void createConversationReadCountsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationReadCountsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    private static void createConversationAssociationsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationAssociationsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    private static void createConversationStatsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationStatsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    private static void createConversationShareInfoTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationShareInfoEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    private static void createConversationHostsInfoTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) ConversationHostsInfoEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    /**
     * Takes its table name from HostInboxStatsEntityModel and uses the same four columns as the
     * other tables in this group.
     */
    private static void createConversationInboxStatsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) HostInboxStatsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
    }

    /**
     * The drop must come before the create. If TagEntityModel's table name is tags, creating first
     * would let IF NOT EXISTS keep the old table and its old columns, and the drop would then
     * remove the new table. Rows in the old tags table are discarded, not copied.
     */
    private static void createTagEntitiesTable(SQLiteDatabase db) {
        Log.d("DbMigration33", "Creating Tag Table");
        dropOldTagsTable(db);
        createNewTagsTable(db);
        Log.d("DbMigration33", "Tag Table Created");
    }

    private static void createNewTagsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + ((BaseEntityModelWithDB.EntityTable) TagEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";
        db.execSQL(sql);
        Log.d("DbMigration33", "Tag Table Created");
    }

    /**
     * IF EXISTS lets the step run on databases that never had a tags table without throwing.
     */
    private static void dropOldTagsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS tags");
    }
}
