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
    private JobQueue d;
    // non-persistent job queue
    private JobQueue e;
    // latches of jobs being added to the persistent queue
    private ConcurrentHashMap<Long, CountDownLatch> h;
    // latches of jobs being added to the non-persistent queue
    private ConcurrentHashMap<Long, CountDownLatch> i;
    private JobConsumerExecutor f;
    private ScheduledExecutorService j;
    // scheduled to run when the next delayed job is due
    private Runnable k;
    // told about every added job
    private com.path.android.jobqueue.a.a c_3;
    private Context a;

    // waiting threads are notified on it
    private Object g;

    private volatile boolean running;
    // groups of the jobs being run: one job of a group at a time
    private final CopyOnWriteGroupSet groups = new CopyOnWriteGroupSet();

    public JobManager(Context context) {
        this(context, new Configuration.Builder(context).build());
    }

    /** Persistent jobs are kept in a database named by the configuration's id, so a new JobManager with that id finds them. */
    public JobManager(Context context, Configuration config) {
        a = context.getApplicationContext();
        networkUtil = config.getNetworkUtil();
        final DependencyInjector injector = config.getDependencyInjector();
        if (injector != null) {
            c_3 = new com.path.android.jobqueue.a.a() {
                @Override
                public void inject(BaseJob job) {
                    injector.inject(job);
                }
            };
        }
        long sessionId = System.nanoTime();
        d = config.getQueueFactory().createPersistentQueue(a, sessionId, config.getId());
        e = config.getQueueFactory().createNonPersistent(a, sessionId, config.getId());
        h = new ConcurrentHashMap<>();
        i = new ConcurrentHashMap<>();
        g = new Object();
        j = Executors.newSingleThreadScheduledExecutor();
        JobManager$1 wakeUp = new JobManager$1();
        wakeUp.val$a = this;
        k = wakeUp;
        if (networkUtil instanceof NetworkEventProvider) {
            ((NetworkEventProvider) networkUtil).setListener(this);
        }
        f = new JobConsumerExecutor(config, new Consumers());
        start();
    }

    public void start() {
        running = true;
        a();
    }

    /** Running jobs finish; no new job starts until start(). */
    public void stop() {
        running = false;
    }

    public int count() {
        synchronized (e) {
            synchronized (d) {
                return e.count() + d.count();
            }
        }
    }

    public long addJob(Job job) {
        return addJob(job.getPriority(), job.getDelayInMs(), job);
    }

    private JobQueue queueOf(JobHolder holder) {
        return holder.getBaseJob().isPersistent() ? d : e;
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
                boolean network = b();
                JobHolder holder;
                synchronized (e) {
                    holder = e.nextJobAndIncRunCount(network, groups.getSafe());
                }
                if (holder == null) {
                    synchronized (d) {
                        holder = d.nextJobAndIncRunCount(network, groups.getSafe());
                    }
                }
                if (holder != null) {
                    if (holder.getGroupId() != null) {
                        groups.add(holder.getGroupId());
                    }
                    // a job runs only once its add (and onAdded) has finished
                    CountDownLatch added = (holder.getBaseJob().isPersistent() ? h : i).get(holder.getId());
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
                long next = a(Boolean.valueOf(network));
                synchronized (g) {
                    try {
                        g.wait(Math.max(1, Math.min(left, next)));
                    } catch (InterruptedException ex) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        public int countRemainingReadyJobs() {
            boolean network = b();
            int ready;
            synchronized (e) {
                ready = e.countReadyJobs(network, groups.getSafe());
            }
            synchronized (d) {
                return ready + d.countReadyJobs(network, groups.getSafe());
            }
        }
    }

    /**
     * A latch with count 1 marks an id whose add has not finished. Anyone waiting on it blocks
     * until b() counts it down.
     */
    private void a(ConcurrentHashMap<Long, CountDownLatch> map, long id) {
        map.put(id, new CountDownLatch(1));
    }

    /**
     * Releases waiters before removing the entry. An id with no latch is ignored.
     */
    private void b(ConcurrentHashMap<Long, CountDownLatch> map, long id) {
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
    private long a(Boolean isNetworkAvailable) {
        // Null means the caller gave no network state. It is queried only when networkUtil is a
        // NetworkEventProvider; otherwise the network is taken as available.
        if(isNetworkAvailable == null) {
            isNetworkAvailable = networkUtil instanceof NetworkEventProvider ? b() : true;
        }
        Long time = null;
        synchronized (e) {
            Long nonPersistentQueueTime = e.getNextJobDelayUntilNs(isNetworkAvailable);
            time = nonPersistentQueueTime;
        }
        // If the non-persistent queue already has a due job, this returns 0 without locking the
        // persistent queue.
        if(time != null && time <= System.nanoTime()) {
            a();
            return 0;
        }
        synchronized (d) {
            Long queueTime = d.getNextJobDelayUntilNs(isNetworkAvailable);
            // Keeps the earlier of the two due times.
            if (queueTime != null && (time == null || queueTime < time)) {
                time = queueTime;
            }
        }
        if(time == null) {
            return Long.MAX_VALUE;
        }
        if(time < System.nanoTime()) {
            a();
            return 0;
        }
        long diff = time - System.nanoTime();
        // Rounds up so the wake-up is never early: a 1,500,000 ns gap gives 2 ms.
        long ms = (long) Math.ceil(diff / 1000000D);
        a(ms);
        return ms;

    }

    /**
     * Wakes threads waiting on g, then the consumer executor.
     */
    final void a() {
        synchronized(g) {
            g.notifyAll();
        }
        f.considerAddingConsumer();
    }

    private void a(long ms) {
        j.schedule(k, ms, TimeUnit.MILLISECONDS);
    }

    private boolean b() {
        return networkUtil == null || networkUtil.isConnected(a);
    }

    @Override
    public void onNetworkChange(boolean isConnected) {
        a(Boolean.valueOf(isConnected));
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
        // now + 250,000,000 ns. The deadline is always Long.MIN_VALUE.
        JobHolder jobHolder = new JobHolder(priority, baseJob, delay <= 0 ? Long.MIN_VALUE : (delay * 1000000L + System.nanoTime()), Long.MIN_VALUE);
        long insertedId;
        if(baseJob.isPersistent()) {
            synchronized (d) {
                insertedId = d.insert(jobHolder);
                // The latch is registered under the same lock as the insert, so it exists as soon
                // as the job is in the queue.
                a(h, insertedId);
            }
        } else {
            synchronized (e) {
                insertedId = e.insert(jobHolder);
                a(i, insertedId);
            }
        }
        if(JqLog.isDebugEnabled()) {
            JqLog.d("added job id: %d class: %s priority: %d delay: %d group : %s persistent: %s requires network: %s",
                    insertedId, baseJob.getClass().getSimpleName(), priority, delay, baseJob.getRunGroupId(), baseJob.isPersistent(), baseJob.requiresNetwork());
        }
        if(c_3 != null) {
            c_3.inject(baseJob);
        }
        // Runs before the latch is released, so latch waiters also wait for this call.
        jobHolder.getBaseJob().onAdded();
        if(baseJob.isPersistent()) {
            synchronized (d) {
                b(h, insertedId);
            }
        } else {
            synchronized (e) {
                b(i, insertedId);
            }
        }
        // Consumers are woken only after the latch is gone.
        a();
        return insertedId;
    }
}
