/*
 * Tests that a fetched config turns asset patching on or off. An observer registered in setup
 * records whether the patch completed and whether a progress notification was showing during any
 * download callback. Each test stocks the server with a patch file and config values, fetches the
 * config, then waits or sleeps before checking the server's counts, the notifications and the
 * asset contents.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.meldelix.stubs.server.StandInServer;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.assets.AssetObserver;
import com.meldelix.toybox.utils.StreamUtils;
import com.meldelix.wfframework.WFFramework;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A config naming a patch server makes the app download the patch files, with the progress notification. */
@RunWith(RobolectricTestRunner.class)
public class AssetPatchingTest
{
    private final NotificationManager mNotifications =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Single-element arrays let the anonymous observer write results; null here means no
     * completion has been reported yet.
     */
    private final Boolean[] mOutcome = new Boolean[1];
    private final boolean[] mNotified = new boolean[1];

    @Before
    public void startServer()
    {
        TestApp.startServer();
        // Heard after the app's own observer: is its progress notification up while files come in?
        Toybox.getAssetManager().addAssetObserver(new AssetObserver()
        {
            public void assetUpdateStarted(int numFiles, long totalBytes) { }
            public void assetDownloaded(int percentComplete)
            {
                // The |= latches true once any progress callback sees a notification, so later
                // callbacks cannot clear it.
                mNotified[0] |= !shadowOf(mNotifications).getAllNotifications().isEmpty();
            }
            public void assetUpdateCompleted(boolean success) { mOutcome[0] = success; }
            public void assetUpdateIgnored() { }
        });
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    private static void fetchConfig()
    {
        // The config fetch is what starts patching, so it must follow the putConfig calls.
        TestApp.<Map<String, Object>>await(callback -> WFFramework.getUtilityCenter().fetchConfig(callback));
    }

    private void awaitPatching() throws InterruptedException
    {
        // Polls for at most 10 seconds until completion is reported; a timeout leaves mOutcome
        // null, which the test's assertEquals then rejects.
        long end = System.currentTimeMillis() + 10000;
        while (mOutcome[0] == null && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void theConfigsPatchServerDeliversNewGameFilesWithProgressShown() throws Exception
    {
        StandInServer.putPatchFile("asset/news.txt", "fresh");
        StandInServer.putConfig("EnablePatcher", "YES");
        StandInServer.putConfig("NewPatchServer", StandInServer.getBaseUrl() + "/patch");
        fetchConfig();
        awaitPatching();

        assertEquals(Boolean.TRUE, mOutcome[0]);
        assertTrue(mNotified[0]);
        // The progress notification is gone once patching has completed.
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
        // The downloaded file now takes the place of the asset's contents.
        assertEquals("fresh", StreamUtils.readFully(Toybox.getAssetManager().getAssetInputStream("asset/news.txt")));
    }

    @Test
    public void withThePatcherOffInTheConfigNothingIsFetched() throws Exception
    {
        StandInServer.putPatchFile("asset/news.txt", "fresh");
        // EnablePatcher is left unset here; that alone must keep the patch server from being
        // contacted.
        StandInServer.putConfig("NewPatchServer", StandInServer.getBaseUrl() + "/patch");
        fetchConfig();
        Thread.sleep(500);

        // A zero count on the patch key proves no patch file was requested.
        assertEquals(0, StandInServer.getCount("patch"));
    }
}
