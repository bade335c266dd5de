package com.path.android.jobqueue;

import android.content.Context;

import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.di.DependencyInjector;
import com.path.android.jobqueue.executor.JobConsumerExecutor;
import com.path.android.jobqueue.log.JqLog;
import com.path.android.jobqueue.network.NetworkEventProvider;
import com.path.android.jobqueue.network.NetworkUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JobManager implements NetworkEventProvider.Listener {

    private NetworkUtil networkUtil;
    // persistent job queue
    private JobQueue persistentJobQueue;
    // non-persistent job queue
    private JobQueue nonPersistentJobQueue;
    // latches of jobs being added to the persistent queue
    private ConcurrentHashMap<Long, CountDownLatch> persistentOnAddedLocks;
    // latches of jobs being added to the non-persistent queue
    private ConcurrentHashMap<Long, CountDownLatch> nonPersistentOnAddedLocks;
    private JobConsumerExecutor jobConsumerExecutor;
    private ScheduledExecutorService timedExecutor;
    // scheduled to run when the next delayed job is due
    private Runnable notifyRunnable;
    // told about every added job and every job read back from the persistent queue
    private DependencyInjector dependencyInjector;
    private Context appContext;

    // waiting threads are notified on it
    private Object newJobListeners;

    private volatile boolean running;
    // groups of the jobs being run: one job of a group at a time
    private final CopyOnWriteGroupSet groups = new CopyOnWriteGroupSet();
    // held by a consumer while it takes its next job and records the job's group
    private final Object getNextJobLock = new Object();

    public JobManager(Context context) {
        this(context, new Configuration.Builder(context).build());
    }

    /** Persistent jobs are kept in a database named by the configuration's id, so a new JobManager with that id finds them. */
    public JobManager(Context context, Configuration config) {
        appContext = context.getApplicationContext();
        networkUtil = config.getNetworkUtil();
        dependencyInjector = config.getDependencyInjector();
        long sessionId = System.nanoTime();
        persistentJobQueue = config.getQueueFactory().createPersistentQueue(appContext, sessionId, config.getId());
        nonPersistentJobQueue = config.getQueueFactory().createNonPersistent(appContext, sessionId, config.getId());
        persistentOnAddedLocks = new ConcurrentHashMap<>();
        nonPersistentOnAddedLocks = new ConcurrentHashMap<>();
        newJobListeners = new Object();
        timedExecutor = Executors.newSingleThreadScheduledExecutor();
        NotifyRunnable wakeUp = new NotifyRunnable();
        wakeUp.jobManager = this;
        notifyRunnable = wakeUp;
        if (networkUtil instanceof NetworkEventProvider) {
            ((NetworkEventProvider) networkUtil).setListener(this);
        }
        jobConsumerExecutor = new JobConsumerExecutor(config, new Consumers());
        start();
    }

    public void start() {
        running = true;
        notifyJobConsumer();
    }

    /** Running jobs finish; no new job starts until start(). */
    public void stop() {
        running = false;
    }

    public int count() {
        synchronized (nonPersistentJobQueue) {
            synchronized (persistentJobQueue) {
                return nonPersistentJobQueue.count() + persistentJobQueue.count();
            }
        }
    }

    public long addJob(Job job) {
        return addJob(job.getPriority(), job.getDelayInMs(), job);
    }

    private JobQueue queueOf(JobHolder holder) {
        return holder.getBaseJob().isPersistent() ? persistentJobQueue : nonPersistentJobQueue;
    }

    /** What the consumer threads of the served JobConsumerExecutor ask for. */
    private class Consumers implements JobConsumerExecutor.Contract {
        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void insertOrReplace(JobHolder holder) {
            JobQueue queue = queueOf(holder);
            synchronized (queue) {
                queue.insertOrReplace(holder);
            }
            if (holder.getGroupId() != null) {
                groups.remove(holder.getGroupId());
            }
        }

        @Override
        public void removeJob(JobHolder holder) {
            JobQueue queue = queueOf(holder);
            synchronized (queue) {
                queue.remove(holder);
            }
            if (holder.getGroupId() != null) {
                groups.remove(holder.getGroupId());
            }
        }

        /** The next job ready to run (one that needs the network only while connected), waiting up to the timeout. */
        @Override
        public JobHolder getNextJob(int timeout, TimeUnit unit) {
            long until = System.nanoTime() + unit.toNanos(timeout);
            while (running) {
                boolean network = hasNetwork();
                JobHolder holder;
                // the group is recorded under the same lock as the fetch, so no other consumer takes a job of it meanwhile
                synchronized (getNextJobLock) {
                    synchronized (nonPersistentJobQueue) {
                        holder = nonPersistentJobQueue.nextJobAndIncRunCount(network, groups.getSafe());
                    }
                    if (holder == null) {
                        synchronized (persistentJobQueue) {
                            holder = persistentJobQueue.nextJobAndIncRunCount(network, groups.getSafe());
                        }
                        // read back from the database: a new object, so it gets its dependencies again
                        if (holder != null && dependencyInjector != null) {
                            dependencyInjector.inject(holder.getBaseJob());
                        }
                    }
                    if (holder != null && holder.getGroupId() != null) {
                        groups.add(holder.getGroupId());
                    }
                }
                if (holder != null) {
                    // a job runs only once its add (and onAdded) has finished
                    CountDownLatch added = (holder.getBaseJob().isPersistent() ? persistentOnAddedLocks : nonPersistentOnAddedLocks).get(holder.getId());
                    if (added != null) {
                        try {
                            added.await();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    return holder;
                }
                long left = (until - System.nanoTime()) / 1000000L;
                if (left <= 0) {
                    return null;
                }
                long next = ensureConsumerWhenNeeded(Boolean.valueOf(network));
                synchronized (newJobListeners) {
                    try {
                        newJobListeners.wait(Math.max(1, Math.min(left, next)));
                    } catch (InterruptedException ex) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        public int countRemainingReadyJobs() {
            boolean network = hasNetwork();
            int ready;
            synchronized (nonPersistentJobQueue) {
                ready = nonPersistentJobQueue.countReadyJobs(network, groups.getSafe());
            }
            synchronized (persistentJobQueue) {
                return ready + persistentJobQueue.countReadyJobs(network, groups.getSafe());
            }
        }
    }

    /**
     * A latch with count 1 marks an id whose add has not finished. Anyone waiting on it blocks
     * until clearOnAddedLock counts it down.
     */
    private void addOnAddedLock(ConcurrentHashMap<Long, CountDownLatch> map, long id) {
        map.put(id, new CountDownLatch(1));
    }

    /**
     * Releases waiters before removing the entry. An id with no latch is ignored.
     */
    private void clearOnAddedLock(ConcurrentHashMap<Long, CountDownLatch> map, long id) {
        CountDownLatch countDownLatch = map.get(id);
        if(countDownLatch != null) {
            countDownLatch.countDown();
        }
        map.remove(id);
    }

    /**
     * Counts how much should this thread wait
     * 0 -> run right now
     * >0 -> wait at most this much time in ms, a wake up is scheduled for then
     * Long.MAX_VALUE -> no job is waiting
     */
    private long ensureConsumerWhenNeeded(Boolean isNetworkAvailable) {
        // Null means the caller gave no network state. It is queried only when networkUtil is a
        // NetworkEventProvider; otherwise the network is taken as available.
        if(isNetworkAvailable == null) {
            isNetworkAvailable = networkUtil instanceof NetworkEventProvider ? hasNetwork() : true;
        }
        Long time = null;
        synchronized (nonPersistentJobQueue) {
            time = nonPersistentJobQueue.getNextJobDelayUntilNs(isNetworkAvailable);
        }
        // If the non-persistent queue already has a due job, this returns 0 without locking the
        // persistent queue.
        if(time != null && time <= System.nanoTime()) {
            notifyJobConsumer();
            return 0;
        }
        synchronized (persistentJobQueue) {
            Long queueTime = persistentJobQueue.getNextJobDelayUntilNs(isNetworkAvailable);
            // Keeps the earlier of the two due times.
            if (queueTime != null && (time == null || queueTime < time)) {
                time = queueTime;
            }
        }
        if(time == null) {
            return Long.MAX_VALUE;
        }
        if(time < System.nanoTime()) {
            notifyJobConsumer();
            return 0;
        }
        long diff = time - System.nanoTime();
        // Rounds up so the wake-up is never early: a 1,500,000 ns gap gives 2 ms.
        long ms = (long) Math.ceil(diff / 1000000D);
        ensureConsumerOnTime(ms);
        return ms;

    }

    /**
     * Wakes threads waiting on newJobListeners, then the consumer executor.
     */
    final void notifyJobConsumer() {
        synchronized(newJobListeners) {
            newJobListeners.notifyAll();
        }
        jobConsumerExecutor.considerAddingConsumer();
    }

    private void ensureConsumerOnTime(long ms) {
        timedExecutor.schedule(notifyRunnable, ms, TimeUnit.MILLISECONDS);
    }

    private boolean hasNetwork() {
        return networkUtil == null || networkUtil.isConnected(appContext);
    }

    @Override
    public void onNetworkChange(boolean isConnected) {
        ensureConsumerWhenNeeded(Boolean.valueOf(isConnected));
    }

    /**
     * Adds a new job without delay
     * @param priority The priority for this job
     * @param baseJob The job to be added
     * @return the id of the inserted job
     */
    @Deprecated
    public long addJob(int priority, BaseJob baseJob) {
        return addJob(priority, 0, baseJob);
    }

    /**
     * Adds a new job to the persistent or the non-persistent queue
     * @param priority The priority for this job
     * @param delay The number of ms job should wait before being eligible to run
     * @param baseJob The job to be added
     * @return the id of the inserted job
     */
    @Deprecated
    public long addJob(int priority, long delay, BaseJob baseJob) {
        // A delay of 0 or less becomes Long.MIN_VALUE, meaning no delay. A 250 ms delay becomes
        // now + 250,000,000 ns. The running session id starts as Long.MIN_VALUE: not running.
        JobHolder jobHolder = new JobHolder(priority, baseJob, delay <= 0 ? Long.MIN_VALUE : (delay * 1000000L + System.nanoTime()), Long.MIN_VALUE);
        long insertedId;
        if(baseJob.isPersistent()) {
            synchronized (persistentJobQueue) {
                insertedId = persistentJobQueue.insert(jobHolder);
                // The latch is registered under the same lock as the insert, so it exists as soon
                // as the job is in the queue.
                addOnAddedLock(persistentOnAddedLocks, insertedId);
            }
        } else {
            synchronized (nonPersistentJobQueue) {
                insertedId = nonPersistentJobQueue.insert(jobHolder);
                addOnAddedLock(nonPersistentOnAddedLocks, insertedId);
            }
        }
        if(JqLog.isDebugEnabled()) {
            JqLog.d("added job id: %d class: %s priority: %d delay: %d group : %s persistent: %s requires network: %s",
                    insertedId, baseJob.getClass().getSimpleName(), priority, delay, baseJob.getRunGroupId(), baseJob.isPersistent(), baseJob.requiresNetwork());
        }
        try {
            if(dependencyInjector != null) {
                dependencyInjector.inject(baseJob);
            }
            // Runs before the latch is released, so latch waiters also wait for this call.
            jobHolder.getBaseJob().onAdded();
        } finally {
            if(baseJob.isPersistent()) {
                synchronized (persistentJobQueue) {
                    clearOnAddedLock(persistentOnAddedLocks, insertedId);
                }
            } else {
                synchronized (nonPersistentJobQueue) {
                    clearOnAddedLock(nonPersistentOnAddedLocks, insertedId);
                }
            }
        }
        // Consumers are woken only after the latch is gone.
        notifyJobConsumer();
        return insertedId;
    }

    private static class NotifyRunnable implements Runnable {

        JobManager jobManager;

        @Override
        public void run() {
            // The scheduled wake-up notifies waiters and the consumer executor.
            jobManager.notifyJobConsumer();
        }
    }

    private static class AddJobRunnable implements Runnable {

        int priority;
        BaseJob baseJob;
        JobManager jobManager;

        @Override
        public void run() {
            // Adds the job with no delay through the two-argument overload.
            jobManager.addJob(priority, baseJob);
        }
    }

    private static class AddJobInBackgroundRunnable implements Runnable {

        long startTimeNs;
        int priority;
        long delayMs;
        BaseJob baseJob;
        AsyncAddCallback callback;
        JobManager jobManager;

        @Override
        public void run() {
            try {
                // 0xf4240 is 1,000,000, converting nanoseconds to milliseconds.
                long timeSpent = (System.nanoTime() - startTimeNs) / 0xf4240L;
                // Time already spent counts against the delay: 500 ms requested and 200 ms elapsed
                // gives 300. Never negative.
                long newDelay = Math.max(0L, delayMs - timeSpent);
                long insertedId = jobManager.addJob(priority, newDelay, baseJob);
                if (callback != null) {
                    callback.onAdded(insertedId);
                }
            } catch (Throwable t) {
                // Errors are logged and not rethrown. The callback is then skipped.
                JqLog.e(t, "addJobInBackground received an exception. job class: %s", baseJob.getClass().getSimpleName());
            }
        }
    }
}
