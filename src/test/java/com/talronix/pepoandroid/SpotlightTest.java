package com.talronix.pepoandroid;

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

    static void dump(android.view.View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        Thread w = new Thread(() -> { try { Thread.sleep(100_000); } catch (InterruptedException e) { return; }
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { if (!e.getKey().getName().contains("Main")) continue; System.out.println("THREAD " + e.getKey()); for (StackTraceElement f : e.getValue()) System.out.println("   at " + f); }
            System.exit(3); });
        w.setDaemon(true); w.start();
        AppDriver app = AppDriver.start(server);
        try { app.signUpByPhone("2015550123", "Ann Lee"); } catch (Throwable e) { System.out.println("SIGNUP " + e); }
        System.out.println(server.api("12015550123", "POST", "conversation/start", "{\"conversation\":{\"title\":\"Hikers\",\"visibility\":\"publicly\"},\"conversation_extended_details\":{}}"));
        app.report(new File("/tmp/spot/home.png"));
        long cid = new org.json.JSONObject(server.state().toString()).getJSONObject("convs").keys().next().hashCode();
        System.out.println("STATE convs " + server.state().getJSONObject("convs").keySet());
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        org.robolectric.Shadows.shadowOf(app.app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.content.Intent i = new android.content.Intent(app.app(), SpotlightCreationActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("chat_id", Long.parseLong(server.state().getJSONObject("convs").keys().next()));
        i.putExtra("source", "conversation");
        app.app().startActivity(i);
        app.settle();
        app.report(new File("/tmp/spot/cam.png"));
        app.press("btn_capture");
        app.settle(3000);
        app.report(new File("/tmp/spot/prev.png"));
        dump(app.current().getWindow().getDecorView(), "");
        app.type("heading", "Sunset hike");
        app.click("send_button");
        app.settle(3000);
        app.report(new File("/tmp/spot/post.png"));
        dump(app.current().getWindow().getDecorView(), "");
    }
}
