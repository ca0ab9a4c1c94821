/*
 * Tests the mobile crash reporter end to end. Setup turns the reporter feature on through a system
 * property that the login answer picks up, then points the reporter at the local server. Each test
 * fakes a crash through the default uncaught-exception handler, opens the game list so the stored
 * crash is found, and answers the reporter's question. The checks use the server's crash count and
 * the .zcrash files left in the cache directory.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.sdk.mobilereporter.MobileReporter;
import com.meldelix.sdk.mobilereporter.R;
import com.meldelix.stubs.server.StandInServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A crash is kept and, on the next game list, sent to the server's crash endpoint when the user agrees. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest
{
    @Before
    public void start()
    {
        TestApp.startServer();
        // The property must be set before registering, since the login answer is what enables the
        // feature.
        System.setProperty("standin.features", "mobile-crash-reporter");
        TestApp.register("ann@example.com", "ann");     // the login answer turns the feature on
        MobileReporter.INSTANCE.setServerUrl(StandInServer.getBaseUrl());
    }

    @After
    public void stopServer()
    {
        // The property is cleared so other test classes start with the feature off.
        System.clearProperty("standin.features");
        TestApp.stopServer();
    }

    private static void crash()
    {
        // Calling the handler directly records a crash without any thread actually dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("lost"));
    }

    private static int crashFiles()
    {
        // Counts the stored crashes still waiting in the cache directory.
        return RuntimeEnvironment.getApplication().getCacheDir().listFiles((File dir, String name) -> name.endsWith(".zcrash")).length;
    }

    /** The reporter's question among the dialogs shown so far, or null. */
    private static Dialog question()
    {
        // Shown dialogs accumulate across the test, so the loop keeps the last one that has a yes
        // button.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            found = dialog.findViewById(R.id.dialog_yes) != null ? dialog : found;
        }
        return found;
    }

    private static void awaitSubmissions(int count) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        // Waits at most 10 seconds until the server has the given number of crashes and no crash
        // file remains.
        while ((StandInServer.getCount("crash") < count || crashFiles() > 0) && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void yesSendsTheCrashAndARememberedYesSendsTheNextWithoutAsking() throws Exception
    {
        crash();
        Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        Dialog asked = question();
        assertTrue(asked.isShowing());
        ((CheckBox) asked.findViewById(R.id.dialog_remember_preference)).setChecked(true);
        asked.findViewById(R.id.dialog_yes).performClick();
        awaitSubmissions(1);
        assertEquals(1, StandInServer.getCount("crash"));
        assertEquals(0, crashFiles());

        crash();
        Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        // No new question appears: the latest question is still the first one.
        assertSame(asked, question());
        awaitSubmissions(2);
        assertEquals(2, StandInServer.getCount("crash"));
        assertEquals(0, crashFiles());
    }

    @Test
    public void noDeletesTheCrashAndAsksAgainNextTime() throws Exception
    {
        crash();
        Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        Dialog asked = question();
        // No deletes the file at once, without any upload.
        asked.findViewById(R.id.dialog_no).performClick();
        assertEquals(0, crashFiles());
        assertFalse(asked.isShowing());

        crash();
        Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        // A new question is shown, because the no was not remembered.
        assertNotSame(asked, question());
        assertEquals(0, StandInServer.getCount("crash"));
    }
}
