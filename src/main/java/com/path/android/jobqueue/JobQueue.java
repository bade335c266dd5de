package com.path.android.jobqueue;

public interface JobQueue {
    /**
     * Callers compare the result with System.nanoTime(). Null means no eligible job.
     */
    public Long getNextJobDelayUntilNs(boolean network);
    public long insert(JobHolder job);
}
