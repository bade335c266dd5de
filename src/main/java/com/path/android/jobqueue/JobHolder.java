/*
 * Holds one queued job with the values the queues sort and filter by: id, priority, group, run
 * count, creation time, the earliest run time in nanoseconds, the session running it and whether
 * it needs the network. The full constructor rebuilds a stored holder. The short one makes a new
 * holder with no id, zero runs, the job's group and the current nanoTime as its creation time.
 * safeRun passes straight to the wrapped job, and equality depends on the id once one is set.
 */
package com.path.android.jobqueue;

public class JobHolder {
    protected Long id;
    protected int priority;
    protected String groupId;
    protected int runCount;
    protected long createdNs;
    protected long delayUntilNs;
    /**
     * Marked transient, so Java serialization skips it; the network flag below is copied from the
     * job so it stays a plain field.
     */
    transient BaseJob baseJob;
    protected long runningSessionId;

    protected boolean requiresNetwork;

    public JobHolder(Long id, int priority, String groupId, int runCount, BaseJob job, long createdNs,
                     long delayUntilNs, long runningSessionId) {
        this.id = id;
        this.priority = priority;
        this.groupId = groupId;
        this.runCount = runCount;
        this.createdNs = createdNs;
        this.delayUntilNs = delayUntilNs;
        this.baseJob = job;
        this.runningSessionId = runningSessionId;
        // The job must be non-null, because its requiresNetwork() is read here.
        this.requiresNetwork = job.requiresNetwork();
    }

    public JobHolder(int priority, BaseJob job, long delayUntilNs, long runningSessionId) {
        this(null, priority, job.getRunGroupId(), 0, job, System.nanoTime(), delayUntilNs, runningSessionId);
    }

    public final boolean safeRun(int currentRunCount) {
        return baseJob.safeRun(currentRunCount);
    }

    public Long getId() {
        return id;
    }

    public int getRunCount() {
        return runCount;
    }

    public BaseJob getBaseJob() {
        return baseJob;
    }

    // Read and written by the served library's queues (CachedJobQueue, SqliteJobQueue, NonPersistentPriorityQueue).
    public void setId(Long id) {
        this.id = id;
    }

    public boolean requiresNetwork() {
        return requiresNetwork;
    }

    public int getPriority() {
        return priority;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public long getCreatedNs() {
        return createdNs;
    }

    public long getDelayUntilNs() {
        return delayUntilNs;
    }

    public String getGroupId() {
        return groupId;
    }

    // The queues keep the session that runs the job in the last constructor slot (Long.MIN_VALUE: not running).
    public long getRunningSessionId() {
        return runningSessionId;
    }

    public void setRunningSessionId(long sessionId) {
        this.runningSessionId = sessionId;
    }

    @Override
    public int hashCode() {
        // A holder without an id uses the identity hash; with an id, the hash follows the id,
        // which is all equals compares.
        return id == null ? super.hashCode() : id.intValue();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof JobHolder) {
            JobHolder other = (JobHolder) o;
            // If either id is null, the result is false, even when both sides are the same object.
            if(this.id != null && other.id != null) {
                return id.equals(other.id);
            }
        }
        return false;
    }
}
