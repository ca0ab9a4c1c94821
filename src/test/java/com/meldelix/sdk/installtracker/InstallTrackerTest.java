package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meldelix.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void appLaunchReachesTheTrackingServerNamedInTheManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the server the manifest's setting names
        StandInServer.start(StandInServer.DEFAULT_PORT);

        InstallTracker.getInstance(context).appLaunch("5");

        for (int i = 0; i < 100 && StandInServer.getCount("install_tracking") == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, StandInServer.getCount("install_tracking"));
    }
}
