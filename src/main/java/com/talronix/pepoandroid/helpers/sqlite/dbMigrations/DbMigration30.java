/*
 * Creates the conversation_default_reactions table and logs that it ran; it depends on no earlier
 * table.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration30 {

    /**
     * IF NOT EXISTS leaves an existing table and its columns unchanged.
     */
    private static final String SQL_CREATE_TABLE_CONVERSATION_DEFAULT_REACTIONS =
            "CREATE TABLE IF NOT EXISTS conversation_default_reactions (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "conversation_id" + INTEGER_TYPE + COMMA_SEP +
                    "emoji_value" + TEXT_TYPE  + COMMA_SEP +
                    "emoji_resource" + INTEGER_TYPE  + COMMA_SEP +
                    "default_type" + INTEGER_TYPE
                    + ")";


    /**
     * Each row ties a conversation_id to an emoji value, an emoji resource and a default_type
     * integer; only _id is a key, so one conversation may have several rows.
     */
    public static void execute(SQLiteDatabase db) {
        Log.d("Running migration", "DbMigration30");
        db.execSQL(SQL_CREATE_TABLE_CONVERSATION_DEFAULT_REACTIONS);
    }
}
