/*
 * A test that checks the session report includes the stored CIPRO count details only in the
 * experiment variant that allows it. It reuses AnalyticsTest's flush, reportSession and await
 * helpers.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.datamodel.WFAppConfig;

import java.util.Collections;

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
        // The flush sends a batch, whose transaction CIPRO records; the half-second sleep gives it
        // time to store the details.
        AnalyticsTest.flush();
        Thread.sleep(500);
        // Variant 0 is the reporting variant: the report must send count_dtl.
        WFAppConfig.saveExperimentVariants(Collections.singletonMap(experiment, 0));
        AnalyticsTest.reportSession((WFApplication) app);
        assertTrue(AnalyticsTest.await("stats:count_dtl"));

        WFAppConfig.saveExperimentVariants(Collections.singletonMap(experiment, 1));
        // The count is taken before the second report, so any new count_dtl would show as a
        // difference.
        int sent = StandInServer.getCount("stats:count_dtl");
        AnalyticsTest.reportSession((WFApplication) app);
        // Under variant 1 the report sends nothing more.
        assertEquals(sent, StandInServer.getCount("stats:count_dtl"));
    }
}
