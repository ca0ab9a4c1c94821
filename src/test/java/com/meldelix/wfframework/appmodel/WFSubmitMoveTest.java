/*
 * These Robolectric tests cover how WFGameCenter submits and refreshes moves, and one case of
 * WFDefaultGameManager. Most tests first call gameOf31 to set up local storage with current user 7
 * and game 31. They then replace the framework's remote service with an anonymous
 * WFHttpRemoteService whose runCommand is overridden, so the test decides whether a command runs
 * and can record when it was called. Each test ends by checking storage contents or sending state.
 */
package com.meldelix.wfframework.appmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.localstorage.WFLocalStorage;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFHttpRemoteService;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WFSubmitMoveTest
{
    @Test
    public void moveIsStoredLocallyBeforeItIsSent()
    {
        Application app = RuntimeEnvironment.getApplication();
        WFLocalStorage storage = gameOf31(app);

        // This is a one-element array so the anonymous class can write to it. The value -1 is left
        // in place only if runCommand was never called.
        final int[] pendingWhenSent = { -1 };
        WFFramework.setRemoteService(new WFHttpRemoteService() {
            @Override
            protected int runCommand(Context ctx, WFRemoteServiceCommand<?> command, ThreadMode mode) {
                // This counts game 31's stored moves at the moment the command is handed over. A
                // count of 1 shows that submitMove stored the move before dispatching it.
                pendingWhenSent[0] = WFFramework.getLocalStorage().findMovesByGameId(31).size();
                return 0;
            }
        });
        WFGameCenter gameCenter = WFFramework.getGameCenter();
        gameCenter.init(app);
        gameCenter.submitMove(31, 7, 0, 1, 2, 3, 4, 0, "B", 0, null);

        assertEquals(1, pendingWhenSent[0]);
        assertTrue(storage.hasLocalMovePending(31));
    }

    /** A send that finds no server is retried after a wait; a second submit meanwhile does not send the move again. */
    @Test
    public void aSubmitDuringTheRetryWaitDoesNotSendTheMoveAgain() throws InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        WFLocalStorage storage = gameOf31(app);
        // This points the command's real execute at a local address, and the test relies on that
        // send failing.
        Toybox.getConfigManager().setString("ServerUrl", "http://127.0.0.1:9");
        final AtomicInteger sends = new AtomicInteger();
        final CountDownLatch failed = new CountDownLatch(1);
        WFHttpRemoteService remote = new WFHttpRemoteService() {
            @Override
            protected int runCommand(Context ctx, WFRemoteServiceCommand<?> command, ThreadMode mode)
            {
                // Only the first call runs the command, on a new thread, in the order pre-execute,
                // execute, then both post-execute steps. Later calls are only counted, so sends
                // tells how many times the move was dispatched.
                if (sends.incrementAndGet() == 1) {
                    new Thread(() -> {
                        command.preExecute();
                        command.execute();
                        failed.countDown();
                        command.postExecuteOnCurrentThread();
                        command.postExecuteOnCallbackThread();
                    }).start();
                }
                return 0;
            }
        };
        // The service is given the stored current user before the command is sent.
        remote.setAuthenticatedUser(storage.getCurrentUser());
        WFFramework.setRemoteService(remote);
        WFGameCenter gameCenter = WFFramework.getGameCenter();
        gameCenter.init(app);
        gameCenter.submitMove(31, 7, 0, 1, 2, 3, 4, 0, "B", 0, null);
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // This gives the started thread time to finish both post-execute calls before the second
        // submit is made.
        Thread.sleep(1000);

        // The second submit comes while the first send is still waiting to retry. It must not
        // dispatch again, so sends stays 1 and the move is still reported as sending.
        gameCenter.submitMove(31);
        assertEquals(1, sends.get());
        assertTrue(gameCenter.isSendingMove(31));
    }

    /** Refreshing a game keeps its stored moves until the server's moves have come. */
    @Test
    public void aRefreshKeepsTheStoredMovesUntilTheServerAnswers()
    {
        Application app = RuntimeEnvironment.getApplication();
        WFLocalStorage storage = gameOf31(app);
        // This stores a local move for game 31 before the refresh.
        storage.createMove(new WFMove(1, 31, new Date(), 7, 0, 1, 2, 3, 4, 0, "A", 0));
        // No command ever runs here, so the server's moves never come back during the test.
        WFFramework.setRemoteService(new WFHttpRemoteService() {
            @Override
            protected int runCommand(Context ctx, WFRemoteServiceCommand<?> command, ThreadMode mode)
            {
                return 0;
            }
        });
        WFFramework.getGameCenter().refreshGameState(31, null);
        assertEquals(1, storage.findMovesByGameId(31).size());
    }

    /**
     * This is the shared setup. It initialises the config manager and the local storage database,
     * then stores user 7 as the current user and game 31 between users 7 and 9.
     */
    private static WFLocalStorage gameOf31(Application app)
    {
        Toybox.getConfigManager().init(app, "wf-move-test", "gs");
        WFLocalStorage storage = WFFramework.getLocalStorage();
        storage.init(app, "WFSubmitMoveTest", "wf-move-test.db", 180);
        storage.createUser(new WFUser(7, "me"), true);
        storage.createGame(new WFGame(31, new Date(), 7, 9, "Opal", false, false, 1));
        return storage;
    }

    @Test
    public void aServerMoveReplacingAnEarlierMoveKeepsTheGameInSync()
    {
        WFGame game = new WFGame(31, new Date(), 7, 9, "Opal", false, false, 1);
        // The manager starts with three moves, alternating between users 7 and 9, and an empty
        // second list.
        WFDefaultGameManager manager = new WFDefaultGameManager(RuntimeEnvironment.getApplication(), game, Arrays.asList(
                new WFMove(1, 31, new Date(), 7, 0, 1, 2, 3, 4, 0, "A", 0),
                new WFMove(2, 31, new Date(), 9, 1, 1, 2, 3, 4, 0, "B", 0),
                new WFMove(3, 31, new Date(), 7, 2, 1, 2, 3, 4, 0, "C", 0)), Collections.<WFMove>emptyList());

        // The server move matches stored move 1 in every value except its id (4) and its text
        // ("D"). It is expected to replace the existing moves, to become move 0, and to leave the
        // display state as TheirMove.
        WFMove serverMove = new WFMove(4, 31, new Date(), 7, 0, 1, 2, 3, 4, 0, "D", 0);
        assertEquals(WFAddIncomingMoveResult.ReplacesExistingMoves, manager.addIncomingMove(serverMove, false));
        assertEquals(serverMove, manager.getMove(0));
        assertEquals(WFGame.WFGameDisplayState.TheirMove, manager.getGameDisplayState());
    }
}
