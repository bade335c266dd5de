/*
 * Creates the crash_record table, which keeps a stack trace string, a count and a last-updated
 * timestamp in each row.
 */
package com.talronix.pepoandroid.helpers.sqlite.dbMigrations;

import android.database.sqlite.SQLiteDatabase;

import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.COMMA_SEP;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.INTEGER_TYPE;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.PRIMARY_KEY;
import static com.talronix.pepoandroid.helpers.sqlite.RunMigrations.TEXT_TYPE;

public class DbMigration27 {

    /**
     * last_updated_timestamp is declared TEXT rather than REAL, and stack_trace_str has no unique
     * constraint, so the schema alone does not merge identical traces.
     */
    private static final String SQL_CREATE_TABLE_CRASH_RECORD =
            "CREATE TABLE IF NOT EXISTS crash_record (" +
                    "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
                    "stack_trace_str" + TEXT_TYPE + COMMA_SEP +
                    "count" + INTEGER_TYPE + COMMA_SEP +
                    "last_updated_timestamp" + TEXT_TYPE +
                    ")";

    public static void execute(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_CRASH_RECORD);
    }
}
