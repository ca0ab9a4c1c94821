package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.datamodel.WFAppConfig;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J17: the app's ZTrack counts, performance metrics and CIPRO details reach stats/batch; Flurry hears the session. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    @Before
    public void startServer()
    {
        TestApp.startServer();
        TestApp.register("ann@example.com", "ann");
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    private static boolean await(String stat) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (StandInServer.getCount(stat) == 0 && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return StandInServer.getCount(stat) > 0;
    }

    @Test
    public void theGameListSessionIsCountedWithItsLoadTimeAndFlurryHearsIt() throws Exception
    {
        Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        assertEquals(1, FlurryAgent.getOpenSessions());
        assertTrue(await("stats:count:session"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent sync;    // the list's refresh asks for a sync; the system runs the service
        while ((sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !WFSyncService.class.getName().equals(sync.getComponent() == null ? null : sync.getComponent().getClassName()))
        {
        }
        Robolectric.buildService(WFSyncService.class, sync).create().startCommand(0, 1);
        assertTrue(await("stats:count:perf"));     // the lobby's load time
    }

    /** The last stored CIPRO details go out once a session, unless the experiment's variant turns them off. */
    @Test
    public void countDetailsAreLoggedOnlyInTheExperimentsReportingVariant() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String experiment = "gswf_report_cipro";
        WFAppConfig.saveExperimentVariants(Collections.singletonMap(experiment, 0));
        ((WFApplication) app).reportOnceASessionData(app);
        assertTrue(await("stats:count_dtl"));

        WFAppConfig.saveExperimentVariants(Collections.singletonMap(experiment, 1));
        int sent = StandInServer.getCount("stats:count_dtl");
        ((WFApplication) app).reportOnceASessionData(app);
        Thread.sleep(1000);
        assertEquals(sent, StandInServer.getCount("stats:count_dtl"));
    }
}
