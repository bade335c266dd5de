/*
 * Brings a database up to DatabaseHelper.DATABASE_VERSION by looking up each missing migration
 * class by number through reflection, running it and recording it. Every number from one past the
 * last recorded version up to DATABASE_VERSION needs a DbMigration<n> class in the dbMigrations
 * package with a public static execute(SQLiteDatabase).
 */
package com.talronix.pepoandroid.helpers.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.talronix.pepoandroid.helpers.sqlite.models.SchemaMigration;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public class RunMigrations {

    /**
     * Each constant starts with a space so it can follow a column name directly, as in "_id" +
     * INTEGER_TYPE giving "_id INTEGER".
     */
    public final static String TEXT_TYPE = " TEXT";
    public final static String INTEGER_TYPE = " INTEGER";
    public final static String REAL_TYPE = " REAL";
    public final static String COMMA_SEP = ", ";

    public final static String PRIMARY_KEY = " PRIMARY KEY";

    public void perform(SQLiteDatabase db) {
        SchemaMigration schemaMigration = new SchemaMigration();
        // For example, if the last recorded version is 30 and the version is 43, DbMigration31
        // through DbMigration43 run in that order.
        int latestMigrationToExecute = schemaMigration.getLastMigrationVersion(db) + 1;
        boolean shouldClearAllTables = false;
        while (latestMigrationToExecute <= DatabaseHelper.DATABASE_VERSION) {
            String classPathFormat = "com.talronix.pepoandroid.helpers.sqlite.dbMigrations.DbMigration%d";
            String classPath = String.format(Locale.US, classPathFormat, latestMigrationToExecute);
            try {
                Class<?> clazz = Class.forName(classPath);
                Method method = clazz.getMethod("execute", SQLiteDatabase.class);
                // Invoking with a null target works only for static methods; a void execute
                // returns null, so it never sets the clear flag.
                Object clearAllTables = method.invoke(null, db);
                schemaMigration.addExecutedMigration(db, latestMigrationToExecute);
                if (!shouldClearAllTables) {
                    shouldClearAllTables = clearAllTables != null && clearAllTables instanceof Boolean && (Boolean) clearAllTables;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure stops the upgrade here, so the new version is not stored and later
                // migrations run on the next attempt.
                throw new RuntimeException(e);
            }
            latestMigrationToExecute++;
        }
        if (shouldClearAllTables) {
            CommonUtils.clearAllTables(db);
        }
    }
}
