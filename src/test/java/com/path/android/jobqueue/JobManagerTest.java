/*
 * Robolectric tests of JobManager. They check that a plain job runs and that a network-requiring
 * job waits while the shadowed connectivity is off. They check that a persisted job is reloaded by
 * a new JobManager and runs once the network returns, and that the injector fills a transient
 * field before onRun. They also check that a failing onAdded holds up no later job and that two
 * jobs of one group are not taken at once. Every job records its name in the shared ran list,
 * which the tests poll through ranWithin.
 */
package com.path.android.jobqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.path.android.jobqueue.config.Configuration;
import com.talronix.pepoandroid.start.AppDriver;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** JobManager's own API - a job added runs, a network job waits for the network, a persistent job outlives its JobManager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class JobManagerTest {
    /**
     * Static and shared by every test and consumer thread, hence the thread-safe list; it is never
     * cleared, so each test checks names that no other test uses.
     */
    static final List<String> ran = new CopyOnWriteArrayList<>();

    static class Note extends Job {
        final String name;
        Note(String name, Params params) { super(params); this.name = name; }
        @Override public void onAdded() { }
        @Override public void onRun() { ran.add(name); }
        @Override protected void onCancel() { }
        @Override protected boolean shouldReRunOnThrowable(Throwable t) { return false; }
    }

    /** Its sender is set by the injector, not saved with the job. */
    static class Sent extends Note {
        transient String sender;
        Sent(Params params) { super("sent", params); }
        @Override public void onRun() { ran.add("sent by " + sender); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private void network(boolean on) {
        // A null active network reads as offline; the broadcast followed by idling the main looper
        // delivers the change to connectivity receivers before the next step.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean ranWithin(String name, long ms) throws InterruptedException {
        // Polls every 20 ms until the name appears or the time runs out, then checks once more, so
        // a job that finishes at the deadline still counts.
        for (long end = System.currentTimeMillis() + ms; !ran.contains(name) && System.currentTimeMillis() < end; ) Thread.sleep(20);
        return ran.contains(name);
    }

    @Test
    public void jobsRunWithTheirNetworkAndPersistenceRules() throws Exception {
        JobManager first = new JobManager(app);
        first.addJob(new Note("hello", new Params(1)));
        assertTrue(ran.toString(), ranWithin("hello", 5000));

        network(false);
        first.addJob(new Note("upload", new Params(1).requireNetwork()));
        first.addJob(new Note("saved", new Params(1).requireNetwork().persist()));
        assertFalse(ranWithin("upload", 500));
        first.stop();

        JobManager second = new JobManager(app);
        // Only the persisted job is read back, so the count is 1 and not 2.
        assertEquals(1, second.count());
        network(true);
        assertTrue(ran.toString(), ranWithin("saved", 5000));
    }

    @Test
    public void aPersistentJobReadBackIsInjected() throws Exception {
        JobManager jobs = new JobManager(app, new Configuration.Builder(app).injector(job -> ((Sent) job).sender = "ann").build());
        jobs.addJob(new Sent(new Params(1).persist()));
        assertTrue(ran.toString(), ranWithin("sent by ann", 5000));
    }

    @Test
    public void aJobWhoseOnAddedThrowsHoldsUpNoOther() throws Exception {
        JobManager jobs = new JobManager(app);
        try {
            // addJob may or may not throw; either outcome is accepted, since the test only needs
            // the next job to run.
            jobs.addJob(new Note("broken", new Params(1)) { @Override public void onAdded() { throw new IllegalStateException("disk full"); } });
        } catch (IllegalStateException expected) {
        }
        jobs.addJob(new Note("next", new Params(1)));
        assertTrue(ran.toString(), ranWithin("next", 5000));
    }

    @Test
    public void aJobWaitsWhileAnotherOfItsGroupIsTaken() throws Exception {
        CountDownLatch secondTaken = new CountDownLatch(1);
        Thread test = Thread.currentThread();
        // on its consumer, the first job's injection holds it (taken, not yet run) until the second is taken too, or for a second
        JobManager jobs = new JobManager(app, new Configuration.Builder(app).minConsumerCount(2).injector(job -> {
            // Calls on the test thread, made during addJob, are skipped, so only injection on a
            // consumer takes part.
            if (Thread.currentThread() == test) return;
            if (((Note) job).name.equals("second")) secondTaken.countDown();
            else try { if (secondTaken.await(1, TimeUnit.SECONDS)) ran.add("second taken while first held"); } catch (InterruptedException ignored) { }
        }).build());
        // With two consumers, the second job could be taken while the first is held if the group
        // allowed it.
        jobs.addJob(new Note("first", new Params(1).persist().groupBy("g")));
        jobs.addJob(new Note("second", new Params(1).persist().groupBy("g")));
        assertTrue(ran.toString(), ranWithin("first", 5000) && ranWithin("second", 5000));
        // The marker is written only if the second job was taken while the first was held, so its
        // absence shows the group kept them one at a time.
        assertFalse(ran.toString(), ran.contains("second taken while first held"));
    }
}
