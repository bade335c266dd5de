/*
 * Counts repeated crashes per stack trace string in the crash_record table, with a count that
 * restarts after two hours. updateCrash hands the work to an AsyncTask on
 * AppGlobals.backgroundExecutor. Its doInBackground finds the newest row for the trace, then
 * increments that row's count, replaces a stale row with a fresh one at count 1, or inserts a
 * first row. getCrash reads the stored count and timestamp back synchronously on the calling
 * thread.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.talronix.pepoandroid.helpers.AppGlobals;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashRecord {

    public static abstract class CrashRecordTable implements BaseColumns {
        public static final String TABLE_NAME = "crash_record";
        public static final String COLUMN_STACK_TRACE_STR = "stack_trace_str";
        public static final String COLUMN_LAST_UPDATED_TIMESTAMP = "last_updated_timestamp";
        public static final String COLUMN_COUNT = "count";
    }

    /**
     * Returns an empty JSONObject when no row matches. Otherwise last_updated_timestamp and count
     * from the first matching row are put in as strings, so callers have to parse them.
     */
    public static JSONObject getCrash(String stackTraceStr) throws JSONException {
        SQLiteDatabase database = AppGlobals.databaseHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + CrashRecordTable.TABLE_NAME + " WHERE " + CrashRecordTable.COLUMN_STACK_TRACE_STR + " = ?", new String[]{String.valueOf(stackTraceStr)});
        JSONObject mainJsonObject = new JSONObject();
        if (cursor != null && cursor.moveToFirst()) {
            mainJsonObject.put(CrashRecordTable.COLUMN_LAST_UPDATED_TIMESTAMP, cursor.getString(cursor.getColumnIndex(CrashRecordTable.COLUMN_LAST_UPDATED_TIMESTAMP)));
            mainJsonObject.put(CrashRecordTable.COLUMN_COUNT, cursor.getString(cursor.getColumnIndex(CrashRecordTable.COLUMN_COUNT)));
        }
        cursor.close();
        return mainJsonObject;
    }
    /**
     * Returns at once and the count changes later on the background executor, so a getCrash called
     * straight afterwards may still see the old values.
     */
    public static void updateCrash(String stackTrace){
        new UpdateCrash(stackTrace).executeOnExecutor(AppGlobals.backgroundExecutor);
    }

    private static class UpdateCrash extends AsyncTask<String, Void, String> {
        /**
         * The trace string is both the lookup key and the value stored in new rows.
         */
        String stackTraceStr;
        UpdateCrash(String stackTraceStr) {
            this.stackTraceStr = stackTraceStr;
        }

        @Override
        protected String doInBackground(String... params) {
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
            try {
                String[] projection = {
                        CrashRecordTable._ID,
                        CrashRecordTable.COLUMN_COUNT,
                        CrashRecordTable.COLUMN_LAST_UPDATED_TIMESTAMP
                };
                String selection = CrashRecordTable.COLUMN_STACK_TRACE_STR + " = ?";
                String[] selectionArgs = {stackTraceStr};
                String sortOrder = CrashRecordTable._ID + " DESC";
                // Ordering by _ID descending with a limit of 1 picks the most recently inserted
                // row when several share the same trace.
                Cursor cursor = db.query(CrashRecordTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, "1");
                if (cursor != null && cursor.moveToFirst()) {
                    int rowId = cursor.getInt(cursor.getColumnIndex(CrashRecordTable._ID));
                    int count = cursor.getInt(cursor.getColumnIndex(CrashRecordTable.COLUMN_COUNT));
                    // The timestamp is written with System.currentTimeMillis(), so it is read back
                    // as text and parsed into milliseconds.
                    Long offset =  Long.valueOf(cursor.getString(cursor.getColumnIndex(CrashRecordTable.COLUMN_LAST_UPDATED_TIMESTAMP)));
                    // records older than two hours restart their count
                    if (offset < System.currentTimeMillis() - (2 * 60 * 60 * 1000)) {
                        ContentValues values = new ContentValues();
                        values.put(CrashRecordTable.COLUMN_COUNT, count + 1);
                        db.delete(CrashRecordTable.TABLE_NAME, CrashRecordTable._ID + " = ?", new String[]{String.valueOf(rowId)});
                        System.out.println("Crash record removed::" + stackTraceStr + " : " + count);

                        ContentValues newValues = new ContentValues();
                        newValues.put(CrashRecordTable.COLUMN_STACK_TRACE_STR, stackTraceStr);
                        newValues.put(CrashRecordTable.COLUMN_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
                        newValues.put(CrashRecordTable.COLUMN_COUNT, 1);
                        db.insert(CrashRecordTable.TABLE_NAME, null, newValues);
                        System.out.println("Crash record inserted::" + stackTraceStr);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put(CrashRecordTable.COLUMN_COUNT, count + 1);
                        String updateSelection = CrashRecordTable._ID + " = ?";
                        String[] updateSelectionArgs = {String.valueOf(rowId)};
                        db.update(CrashRecordTable.TABLE_NAME, values, updateSelection, updateSelectionArgs);
                        System.out.println("Crash record updated::" + stackTraceStr + " : " + (count + 1));
                    }
                } else {
                    // First crash with this trace: a new row starts at count 1 with the current
                    // time.
                    ContentValues newValues = new ContentValues();
                    newValues.put(CrashRecordTable.COLUMN_STACK_TRACE_STR, stackTraceStr);
                    newValues.put(CrashRecordTable.COLUMN_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
                    newValues.put(CrashRecordTable.COLUMN_COUNT, 1);

                    db.insert(CrashRecordTable.TABLE_NAME, null, newValues);
                    System.out.println("Crash record inserted::" + stackTraceStr);
                }
                cursor.close();
            } catch (Exception e) {
                // Any database or parsing failure is printed and swallowed, so that crash is
                // simply not counted.
                e.printStackTrace();
            }

            return "Users Inserted or updated";
        }

    }
}
