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

    @Test
    public void explore() throws Exception {
        AppDriver app = AppDriver.start(server);
        try { app.signUpByPhone("2015550123", "Ann Lee"); } catch (AssertionError e) { System.out.println("SIGNUP " + e); app.launch(); }
        System.out.println(server.api("12015550123", "POST", "conversation/start", "{\"conversation\":{\"title\":\"Hikers\",\"visibility\":\"publicly\"},\"conversation_extended_details\":{}}"));
        app.report(new File("/tmp/spot/home.png"));
        long cid = new org.json.JSONObject(server.state().toString()).getJSONObject("convs").keys().next().hashCode();
        System.out.println("STATE convs " + server.state().getJSONObject("convs").keySet());
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        org.robolectric.Shadows.shadowOf(app.app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.content.Intent i = new android.content.Intent(app.current(), SpotlightCreationActivity.class);
        i.putExtra("chat_id", Long.parseLong(server.state().getJSONObject("convs").keys().next()));
        i.putExtra("source", "conversation");
        app.current().startActivity(i);
        app.settle();
        app.report(new File("/tmp/spot/cam.png"));
    }
}
