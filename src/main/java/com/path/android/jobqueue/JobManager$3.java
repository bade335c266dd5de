package com.path.android.jobqueue;

import com.path.android.jobqueue.log.JqLog;

class JobManager$3 implements Runnable {

    // start time in ns
    long val$a;
    // priority
    int val$b;
    // delay in ms
    long val$c;
    BaseJob val$d;
    AsyncAddCallback val$e;
    JobManager val$f;

    @Override
    public void run() {
        try {
            // 0xf4240 is 1,000,000, converting nanoseconds to milliseconds.
            long timeSpent = (System.nanoTime() - val$a) / 0xf4240L;
            // Time already spent counts against the delay: 500 ms requested and 200 ms elapsed
            // gives 300. Never negative.
            long newDelay = Math.max(0L, val$c - timeSpent);
            long insertedId = val$f.addJob(val$b, newDelay, val$d);
            if (val$e != null) {
                val$e.onAdded(insertedId);
            }
        } catch (Throwable t) {
            // Errors are logged and not rethrown. The callback is then skipped.
            JqLog.e(t, "addJobInBackground received an exception. job class: %s", val$d.getClass().getSimpleName());
        }
    }
}
