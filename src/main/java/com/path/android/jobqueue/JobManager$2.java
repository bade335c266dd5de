package com.path.android.jobqueue;

class JobManager$2 implements Runnable {

    // priority
    int val$a;
    BaseJob val$b;
    JobManager val$c;

    @Override
    public void run() {
        // Adds the job with no delay through the two-argument overload.
        val$c.addJob(val$a, val$b);
    }
}
