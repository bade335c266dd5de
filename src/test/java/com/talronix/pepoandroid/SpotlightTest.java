package com.talronix.pepoandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class SpotlightTest {
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + " lr=" + v.isLayoutRequested());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        Thread w = new Thread(() -> { try { Thread.sleep(100_000); } catch (InterruptedException e) { return; }
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement f : e.getValue()) System.out.println("   at " + f); }
            System.exit(3); });
        w.setDaemon(true); w.start();
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", "Hikers").click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        d.settle(2000);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        shadowOf(d.app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        d.click("start_spotlight_icon");
        d.await(SpotlightCreationActivity.class, 5000);
        d.settle();
        d.report(new File("/tmp/spot2-x/cam.png"));
        View v = d.view("btn_capture");
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        for (int round = 0; round < 6; round++) {
            for (int i = 0; i < 1000; i++) { if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() == 0) Thread.sleep(5); else shadowOf(Looper.getMainLooper()).runToNextTask(); }
            System.out.println("ROUND " + round + " " + d.current().getClass().getSimpleName() + " idle=" + shadowOf(Looper.getMainLooper()).isIdle() + " next=" + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
            System.out.println("ROUND " + round + " idle=" + shadowOf(Looper.getMainLooper()).isIdle());
        }
        System.out.println("SETTLE");
        final int[] n = {0};
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.OutputStream() { StringBuilder b = new StringBuilder();
            public void write(int c) { if (c == '\n') { String l = b.toString(); b.setLength(0); if ((l.contains("improperly") || l.contains("Layout")) && n[0]++ < 40) System.out.println("LOG " + l); } else b.append((char) c); } });
        d.settle(3000);
        System.out.println("SETTLED");
        dump(d.current().getWindow().getDecorView(), "");
    }
}
