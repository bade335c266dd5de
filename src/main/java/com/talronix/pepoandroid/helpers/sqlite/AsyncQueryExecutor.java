/*
 * Runs raw SQL queries off the caller's thread on one shared worker and hands each resulting
 * cursor to a callback. Class initialization builds the singleton, and its constructor creates the
 * static executor, so the static execute methods work without calling getInstance first. Tasks run
 * one at a time in submission order, and each cursor is closed as soon as its listener returns.
 */
package com.talronix.pepoandroid.helpers.sqlite;

import android.database.Cursor;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncQueryExecutor {

    private static final AsyncQueryExecutor ourInstance = new AsyncQueryExecutor();

    public static AsyncQueryExecutor getInstance() {
        return ourInstance;
    }

    /**
     * Declared after ourInstance but with no initializer, so the value set while ourInstance is
     * being constructed is not reset afterwards.
     */
    private static ThreadPoolExecutor QueryTaskExecutor;

    private AsyncQueryExecutor() {
        initQueryTaskExecutor();
    }

    private ThreadPoolExecutor initQueryTaskExecutor() {
        if (QueryTaskExecutor == null) {
            int core = 1;
            int max = 1;
            long timeout = 1;
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // One thread and a FIFO queue mean strictly serial runs; once 2000 tasks are waiting,
            // the next execute throws RejectedExecutionException under the default abort policy.
            ArrayBlockingQueue<Runnable> workQueue =  new ArrayBlockingQueue<>(2000, true);
            QueryTaskExecutor = new ThreadPoolExecutor(core, max, timeout, timeUnit, workQueue);
        }
        return QueryTaskExecutor;
    }

    public static void execute(Runnable runnable) {
        QueryTaskExecutor.execute(runnable);
    }

    /**** Raw Query ****/
    private static class RawQueryTask implements Runnable {
        private String sql;
        private String[] selectionArgs;
        private RawQueryListener listener;

        public RawQueryTask(String sql, String[] selectionArgs, RawQueryListener listener) {
            this.sql = sql;
            this.selectionArgs = selectionArgs;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (sql == null) { return; }
            Cursor cursor = null;
            try {
                cursor = AppGlobals.databaseHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
                if (listener != null) { listener.onExecute(cursor); }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The listener must read the cursor inside onExecute, on the worker thread,
                // because it is closed here even when the listener threw.
                if (cursor != null && !cursor.isClosed()) { cursor.close(); }
            }
        }
    }
    public interface RawQueryListener {
        void onExecute(Cursor cursor);
    }
    public static void executeRawQuery(String sql, String[] selectionArgs, RawQueryListener listener) {
        RawQueryTask rawQueryTask = new RawQueryTask(sql, selectionArgs, listener);
        QueryTaskExecutor.execute(rawQueryTask);
    }
}
