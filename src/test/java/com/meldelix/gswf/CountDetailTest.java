package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.stubs.server.StandInServer;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.CountDetail;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.datamodel.WFAppConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CIPRO: the count details CIPRO stored go out in the next session's report. A class of its
 * own: CIPRO stores at most once in two minutes of a process, and each test class is a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class CountDetailTest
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

    /** The last stored CIPRO details go out once a session, unless the experiment's variant turns them off. */
    @Test
    public void countDetailsAreLoggedOnlyInTheExperimentsReportingVariant() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String experiment = "gswf_report_cipro";
        AnalyticsTest.flush();
        Thread.sleep(500);
        // the next start keeps this session's details as the last session's
        Toybox.getCIPROManager().init(app);
        WFAppConfig.saveExperimentVariants(Collections.singletonMap(experiment, 0));
        AnalyticsTest.reportSession((WFApplication) app);
        assertTrue(AnalyticsTest.await("stats:count_dtl"));

        WFAppConfig.saveExperimentVariants(Collections.singletonMap(experiment, 1));
        int sent = StandInServer.getCount("stats:count_dtl");
        AnalyticsTest.reportSession((WFApplication) app);
        assertEquals(sent, StandInServer.getCount("stats:count_dtl"));
    }

    /** The details a session stored are still the last session's after the next start has stored its own. */
    @Test
    public void theNextStartsFirstStoreKeepsTheLastSessionsDetails()
    {
        Application app = RuntimeEnvironment.getApplication();
        CountDetail.dumpStats("last");
        Toybox.getCIPROManager().init(app);
        CountDetail.dumpStats("this");
        List<Map<String, String>> stats = Toybox.getCIPROManager().getStatsFromLastSession();
        assertFalse(stats.isEmpty());
        for (Map<String, String> event : stats)
        {
            assertEquals("last", event.get("string_2"));
        }
    }
}
