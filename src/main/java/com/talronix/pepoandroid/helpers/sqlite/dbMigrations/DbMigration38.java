/*
 * Adds five message-related tables. Two have fixed names and position columns, and three take
 * their names from entity models and use the shared four-column layout. execute runs the
 * fixed-name statements first and the model-named ones after, all with IF NOT EXISTS.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageReactionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageStatsEntityModel;

public class DbMigration38 {

    /**
     * conversation_id and position are plain INTEGER columns without constraints, so the schema
     * itself does not stop two messages in one conversation from sharing a position.
     */
    private static final String SQL_CREATE_TABLE_MESSAGE_ENTITY =
            "CREATE TABLE IF NOT EXISTS messages_table" +
                    " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL, conversation_id INTEGER, position INTEGER)";

    /**
     * Mirrors the message table but links each reply to a message through message_id instead of to
     * a conversation.
     */
    private static final String SQL_CREATE_TABLE_REPLY_ENTITY =
            "CREATE TABLE IF NOT EXISTS replies_table" +
                    " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL, message_id INTEGER, position INTEGER)";

    /**
     * Like the other model-named helpers here, the cast to EntityTable fails with
     * ClassCastException before execSQL if the model's table object is of another type.
     */
    private static void createMessageStatsEntityTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) MessageStatsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";

        db.execSQL(sql);
    }

    private static void createIncludedEntityTable(SQLiteDatabase db){
        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) IncludedEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";

        db.execSQL(sql);
    }

    private static void createMessageReactionsTable(SQLiteDatabase db) {

        String sql = "CREATE TABLE IF NOT EXISTS "
                + ((BaseEntityModelWithDB.EntityTable) MessageReactionsEntityModel.getInstance().
                getEntityTable()).TABLE_NAME +
                " (_id INTEGER PRIMARY KEY, id INTEGER, data TEXT, uts REAL)";

        db.execSQL(sql);
    }


    public static void execute(SQLiteDatabase db) {
        Log.d("DbMigration38", "Begin");
       db.execSQL(SQL_CREATE_TABLE_MESSAGE_ENTITY);
       db.execSQL(SQL_CREATE_TABLE_REPLY_ENTITY);
       createMessageStatsEntityTable(db);
       createIncludedEntityTable(db);
       createMessageReactionsTable(db);
       Log.d("DbMigration38", "Executed!");
    }
}
