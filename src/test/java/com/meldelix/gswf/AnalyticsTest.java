package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.DefaultAnalyticsManager;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUserData;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's ZTrack counts, performance metrics and CIPRO details reach stats/batch; Flurry hears the session. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * Each test starts with the server up and "ann" registered.
     */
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

    /**
     * Waits for at least one hit of the stat.
     */
    static boolean await(String stat) throws InterruptedException
    {
        return await(stat, 1);
    }

    static boolean await(String stat, int count) throws InterruptedException
    {
        // A 10 s deadline, after which the final check decides.
        long end = System.currentTimeMillis() + 10000;
        while (StandInServer.getCount(stat) < count && System.currentTimeMillis() < end)
        {
            // Idling the main looper runs work posted to the main thread. The sleep gives
            // background threads time to send.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return StandInServer.getCount(stat) >= count;
    }

    /** Enough counts that the queue goes out as a batch (whose transaction CIPRO records). */
    static void flush() throws InterruptedException
    {
        // The current batch count is recorded, so the wait below needs one new batch, not any
        // batch.
        int batches = StandInServer.getCount("stats/batch");
        // The loop runs mMaxZTrackQueueSize + 1 times because of <=. With a maximum of 50, for
        // example, 51 counts are queued, one more than the queue holds.
        for (int i = 0; i <= DefaultAnalyticsManager.getInstance().mMaxZTrackQueueSize; i++)
        {
            Toybox.getAnalyticsManager().ztCount("test", "flush", null, null, null, "1", null);
        }
        assertTrue(await("stats/batch", batches + 1));
    }

    /** The app's once-a-session report, sent. */
    static void reportSession(WFApplication app) throws InterruptedException
    {
        // The half-second pause lets the report's work finish before flush forces the batch out.
        app.reportOnceASessionData(app);
        Thread.sleep(500);
        flush();
    }

    @Test
    public void theGameListSessionIsCountedWithItsLoadTimeAndFlurryHearsIt() throws Exception
    {
        // Bo must exist on the server before a game can be created against him.
        TestApp.serverUser("bo@example.com", "bo", "pw");
        // The current user data is loaded before creating the game.
        TestApp.<WFUserData>await(callback -> WFFramework.getGameCenter().getCurrentUserData(callback));
        TestApp.<WFGame>await(callback -> WFFramework.getGameCenter().createGameAgainstUserName("bo", callback));
        // setup() runs the activity through create, start and resume, which opens the Flurry
        // session.
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        assertEquals(1, FlurryAgent.getOpenSessions());
        // Queues more counts than the queue holds so the session count is uploaded.
        flush();    // a first start has no last session's count details to fill the batch
        assertTrue(await("stats:count:session"));
        // Gives the list a second to post its refresh, which starts the sync service.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent sync;    // the list's refresh asks for a sync; the system runs the service
        // Skips other started services until WFSyncService's intent turns up.
        while ((sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !WFSyncService.class.getName().equals(sync.getComponent() == null ? null : sync.getComponent().getClassName()))
        {
        }
        // Robolectric does not run started services itself, so the service is built and started
        // here with startId 1.
        Robolectric.buildService(WFSyncService.class, sync).create().startCommand(0, 1);
        assertTrue(await("stats:count:perf"));     // the lobby's load time

        ListView games = (ListView) list.findViewById(R.id.game_list);    // the game picked on the list loads its board
        // Position 2 is the game created above.
        games.performItemClick(games.getAdapter().getView(2, null, games), 2, 2);
        Screens.nextStarted(list);
        // Brings up the game screen the click started.
        TestApp.gameScreen();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        flush();
        assertTrue(await("stats:count:perf:load_gameboard"));
    }
}
