/*
 * Brings the schema forward by creating six per-entity tables for user data: profiles,
 * conversation associations, common friends, permissions, relations and statistics. Each private
 * helper builds one CREATE TABLE IF NOT EXISTS statement from the table name held by its model's
 * singleton, runs it on the passed database and logs that it finished. execute is the only entry
 * point and calls the helpers in a fixed sequence. No table references another, so the sequence
 * only decides the order of the log lines. Because of IF NOT EXISTS, rerunning the step against a
 * database that already has a table leaves that table and its rows untouched.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserAssociationModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserCommonFriendsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserPermissionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserProfileEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserRelationsModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserStatisticsModel;

public class DbMigration41 {

    /**
     * Tag shared by every debug line this step writes, so the Begin, per-table and Executed!
     * messages can be filtered together.
     */
    private static String logTag = "DbMigration41";

    private static void createUserProfilesTable(SQLiteDatabase db) {
        // All six tables share one generic layout: an integer row key, a text id, a text data
        // column and a real uts column. The cast to EntityTable is what exposes TABLE_NAME on the
        // object that getEntityTable returns.
        String createUserProfilesStatement = "CREATE TABLE IF NOT EXISTS " +
                                              ((BaseEntityModelWithDB.EntityTable) UserProfileEntityModel.getInstance().getEntityTable()).TABLE_NAME+
                                              " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createUserProfilesStatement);
        Log.d(logTag,"createUserProfilesTable done");
    }

    private static void createUserConversationAssociationsTable(SQLiteDatabase db) {
        String createAssociationsTable = "CREATE TABLE IF NOT EXISTS " +
                ((BaseEntityModelWithDB.EntityTable) UserAssociationModel.getInstance().getEntityTable()).TABLE_NAME+
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createAssociationsTable);
        Log.d(logTag,"createUserConversationAssociationsTable done");
    }

    private static void createUserCommonFriendsTable(SQLiteDatabase db) {
        String createCommonFriendsStatement = "CREATE TABLE IF NOT EXISTS " +
                ((BaseEntityModelWithDB.EntityTable) UserCommonFriendsEntityModel.getInstance().getEntityTable()).TABLE_NAME+
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createCommonFriendsStatement);
        Log.d(logTag,"createUserCommonFriendsTable done");
    }

    private static void createUserPermissionsTable(SQLiteDatabase db) {
        String createUserPermissionsStatement = "CREATE TABLE IF NOT EXISTS " +
                ((BaseEntityModelWithDB.EntityTable) UserPermissionsEntityModel.getInstance().getEntityTable()).TABLE_NAME+
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createUserPermissionsStatement);
        Log.d(logTag,"createUserPermissionsTable done");
    }

    private static void createUserRelationsTable(SQLiteDatabase db) {
        String createUserRelationsStatement = "CREATE TABLE IF NOT EXISTS " +
                ((BaseEntityModelWithDB.EntityTable) UserRelationsModel.getInstance().getEntityTable()).TABLE_NAME+
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createUserRelationsStatement);
        Log.d(logTag,"createUserRelationsTable done");
    }

    private static void createUserStatisticsTable(SQLiteDatabase db) {
        String createUserStatisticsStatement = "CREATE TABLE IF NOT EXISTS " +
                ((BaseEntityModelWithDB.EntityTable) UserStatisticsModel.getInstance().getEntityTable()).TABLE_NAME+
                " (_id INTEGER PRIMARY KEY, id TEXT, data TEXT, uts REAL)";
        db.execSQL(createUserStatisticsStatement);
        Log.d(logTag,"createUserStatisticsTable done");
    }

    /**
     * Expects an open, writable database. No statement is wrapped in a try, so if one throws, the
     * exception leaves execute and the tables after it are not created.
     */
    public static void execute(SQLiteDatabase db){
        Log.d(logTag,"Begin");
        createUserProfilesTable(db);
        createUserConversationAssociationsTable(db);
        createUserCommonFriendsTable(db);
        createUserPermissionsTable(db);
        createUserRelationsTable(db);
        createUserStatisticsTable(db);
        Log.d(logTag,"Executed!");
    }

}
