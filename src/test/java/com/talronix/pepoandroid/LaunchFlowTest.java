/*
 * Checks where the launch flow routes a user whose sign-up is left with an incomplete profile.
 * Each test gets a fresh fake server, started before it and stopped after it, so no state carries
 * between tests.
 */
package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The launch flow's routing (InitActivity -> InitFragment -> SignUpFlowManager.getLaunchClass()), from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class LaunchFlowTest {
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    @Test
    public void incompleteProfileLandsOnProfileSetup() {
        // The extra "UpdateProfileFragment" argument sets up the incomplete-profile state this
        // test relies on.
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "UpdateProfileFragment");
        // The comparison uses exact class equality, so a subclass of ProfileSetupActivity would
        // fail.
        assertEquals(ProfileSetupActivity.class, app.launch().current().getClass());
    }
}
