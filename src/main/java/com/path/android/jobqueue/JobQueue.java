package com.path.android.jobqueue;

public interface JobQueue {
    /**
     * Callers compare the result with System.nanoTime(). Null means no eligible job.
     */
    public Long a(boolean network);
    public long insert(JobHolder job);
}
