package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowCamera;

/** Part A8: camera, gallery, photo and video editing, players - each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class MediaTest {
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** As a phone: a back camera, and the user grants the permissions the camera asks for. */
    private static void phoneWithCamera(AppDriver app) {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Job 1 (profile): sign-up's photo button, a camera shot, the crop, and the cropped photo is uploaded as the profile picture. */
    @Test
    public void takesProfilePhotoWithCameraAndCrop() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "UpdateProfileFragment");
        phoneWithCamera(app);
        app.click("camera").await(CameraActivity.class, 5_000);
        app.report(new File("/tmp/media/cam.png"));
        app.press("btn_capture");
        app.settle(3000);
        app.report(new File("/tmp/media/crop.png"));
        app.click("updateButton");
        app.settle(3000);
        app.report(new File("/tmp/media/back.png"));
        System.out.println("STATE " + server.state());
    }
}
