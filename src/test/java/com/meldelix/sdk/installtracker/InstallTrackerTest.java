package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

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
        String base = StandInServer.start(0).replace("127.0.0.1", "localhost");
        // the setting a build puts in the manifest
        Bundle metaData = new Bundle();
        metaData.putString(InstallTracker.SERVER_URL_META_DATA, base + "/install_tracking/");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

        InstallTracker.getInstance(context).appLaunch("5");

        for (int i = 0; i < 100 && StandInServer.getCount("install_tracking") == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, StandInServer.getCount("install_tracking"));
    }
}
