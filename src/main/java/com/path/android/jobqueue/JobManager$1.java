package com.path.android.jobqueue;

class JobManager$1 implements Runnable {

    JobManager val$a;

    @Override
    public void run() {
        // The scheduled wake-up notifies waiters and the consumer executor.
        val$a.a();
    }
}
