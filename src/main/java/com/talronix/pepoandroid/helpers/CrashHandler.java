/*
 * Counts uncaught crashes by their full stack trace text through CrashRecord. When CrashRecord
 * already holds a count of 1 or more for the same trace, it deletes the pepodb database; otherwise
 * it records the trace. It then hands the crash to the handler that was the default when it was
 * constructed.
 */
package com.talronix.pepoandroid.helpers;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.CrashRecord;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler() {
        // Captured at construction, so the handler in place before this one was installed receives
        // every crash after the record or delete step.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackStr = sw.toString();

        try {
            JSONObject crashRecord = CrashRecord.getCrash(stackStr);
            int count = crashRecord.optInt("count");
            Log.d(getClass().getName(), "Exception stack:: " + stackStr + "\n past count : " + count);
            if (count >= 1) {
                Log.d(getClass().getName(), "Deleting DB!!");
                AppGlobals.application.deleteDatabase("pepodb");
            } else {
                CrashRecord.updateCrash(stackStr);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        defaultHandler.uncaughtException(t, e);
    }
}
