/*
 * Storage contract for job holders: insert, replace, remove, count and find by id, plus picking or
 * counting runnable jobs outside excluded groups.
 */
package com.path.android.jobqueue;

public interface JobQueue {
    public Long getNextJobDelayUntilNs(boolean network);
    public long insert(JobHolder job);
    public long insertOrReplace(JobHolder job);
    public void remove(JobHolder job);
    public int count();
    public int countReadyJobs(boolean network, java.util.Collection<String> excludeGroups);
    public JobHolder nextJobAndIncRunCount(boolean network, java.util.Collection<String> excludeGroups);
    public void clear();
    public JobHolder findJobById(long id);
}
