/*
 * Each test opens a game with TestApp.openGame, opens the game screen and drives it as the engine
 * would, through the static WFBindings and GameshowBindings calls, then checks local storage, the
 * server or the screen. Moves are sent asynchronously, so tests wait for the game center to stop
 * sending before checking a result. To see the opponent's side, a test switches the app's user and
 * calls sync, which forces a full poll and waits until a condition shows the data has been stored.
 * Dialogs are taken as the latest shown and clicked with clickLatestDialog, which idles the main
 * looper before and after the click.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.meldelix.gswf.jni.GameshowBindings;
import com.meldelix.gswf.jni.GameshowJNIBridge;
import com.meldelix.gswf.GameshowFragmentManager;
import com.meldelix.gswf.ui.game.GameshowGameView;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFGameCenterObserver;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.appmodel.sync.WFSyncService.SyncServicePollType;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.jni.WFBindings;
import com.meldelix.wfframework.ui.chat.ChatActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game screen opens the current game on the engine stand-in; the engine's calls reach their results. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
    /**
     * Only the equality of this text on both sides is checked, never its content.
     */
    private static final String MOVE = "{\"word\":\"CAT\"}";

    @Before
    public void startServer()
    {
        TestApp.startServer();
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void aMoveTheEngineSendsReachesTheOpponent()
    {
        WFGame game = TestApp.openGame();
        Activity screen = openScreen();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.game_view_loading_bar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_game_view_chat).getVisibility());

        // The stored last move is checked straight after the call, before the send has finished,
        // so sendMove must store it locally first.
        WFBindings.sendMove(MOVE, "moveSent");
        assertEquals(MOVE, WFFramework.getLocalStorage().getLastMove(game.getGameId()).getText());
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(game.getGameId()));
        TestApp.switchTo("bob@example.com");
        // The opponent's storage has no last move for the game until the forced sync brings it.
        sync(() -> WFFramework.getLocalStorage().getLastMove(game.getGameId()) != null);
        assertEquals(MOVE, WFFramework.getLocalStorage().getLastMove(game.getGameId()).getText());
    }

    /** Resign from the engine asks first, sends the resign move and closes the screen; the engine's rematch opens a new game. */
    @Test
    public void resignEndsTheGameAndRematchOpensANewOne()
    {
        WFGame game = TestApp.openGame();
        Activity screen = openScreen();
        GameshowBindings.resignGame();
        // Resign from the engine only asks first; the positive button is the confirmation that
        // sends it.
        clickLatestDialog(com.meldelix.wfframework.R.id.AlertDialogFragment_positiveButton);
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(game.getGameId()));
        WFMove last = WFFramework.getLocalStorage().getLastMove(game.getGameId());
        // Both are required: a resign move, and a move id above zero.
        assertTrue(last.isResignMove() && last.getMoveId() > 0);
        assertTrue(WFBindings.isGameOver());
        assertTrue(screen.isFinishing());
        // Once the game is over, no further game-over move may be sent.
        assertFalse(WFBindings.canSendGameOverMove());

        GameshowBindings.rematch();
        // setting the rematch first leaves the old game, so the id passes through -1
        TestApp.until(() -> WFFramework.getGameCenter().getCurrentGameId() > 0 && WFFramework.getGameCenter().getCurrentGameId() != game.getGameId());
        long rematch = WFFramework.getGameCenter().getCurrentGameId();
        // The rematch keeps the old game's opponent.
        assertEquals(game.getOpponentId(), WFFramework.getGameCenter().getGame(rematch).getOpponentId());

        TestApp.switchTo("bob@example.com");    // ann, who made the game, resigned: bob won it
        sync(() -> WFFramework.getLocalStorage().getLastMove(game.getGameId()) != null);
        // The resigning player is ann, so on bob's side the game shows YouWon.
        assertEquals(WFGame.WFGameDisplayState.YouWon, WFFramework.getLocalStorage().getGame(game.getGameId()).getDisplayState());

        // bob resigns the rematch ann made: ann won it
        TestApp.<WFGameManager>await(callback -> WFFramework.getGameCenter().setCurrentGame(rematch, callback));
        openScreen();
        GameshowBindings.resignGame();
        clickLatestDialog(com.meldelix.wfframework.R.id.AlertDialogFragment_positiveButton);
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(rematch));
        // Bob resigned this one, so on his side it shows TheyWon.
        assertEquals(WFGame.WFGameDisplayState.TheyWon, WFFramework.getLocalStorage().getGame(rematch).getDisplayState());
    }

    /** A sync that ends another game while one is open shows the game-over dialog; its rematch creates a new game. */
    @Test
    public void anotherGameOverShowsItsDialogAndRematch()
    {
        WFGame open = TestApp.openGame();
        WFGame ended = TestApp.await(callback -> WFFramework.getGameCenter().createGameAgainstUserName("bob", callback));
        openScreen();
        Map<Long, WFGameOverReason> gameOvers = Collections.singletonMap(ended.getGameId(), WFGameOverReason.TheyResigned);
        Set<Long> games = new HashSet<Long>(Arrays.asList(open.getGameId(), ended.getGameId()));
        Set<Long> none = Collections.emptySet();
        ((WFGameCenterObserver) GameshowFragmentManager.getInstance().getGameFragment()).onRefresh(games, none, none, none, gameOvers, none, false);
        ShadowLooper.idleMainLooper();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(com.meldelix.wfframework.R.id.AlertDialogFragment_messageTextView);
        // The dialog's message names the opponent of the ended game.
        assertTrue(message.getText().toString().contains("bob"));

        clickLatestDialog(com.meldelix.wfframework.R.id.AlertDialogFragment_positiveButton);
        // Three games: the open one, the ended one, and the rematch its dialog created.
        TestApp.until(() -> WFFramework.getLocalStorage().findGames().size() == 3);
    }

    /** The invited player declines from the engine: the decline move goes out and the screen closes. */
    @Test
    public void declineClosesTheScreen()
    {
        WFGame game = TestApp.openGame();
        openScreen();
        // A decline needs an invite on bob's side, so ann's first move must reach him first.
        WFBindings.sendMove(MOVE, "moveSent");
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(game.getGameId()));
        TestApp.switchTo("bob@example.com");
        sync(() -> WFFramework.getLocalStorage().getLastMove(game.getGameId()) != null);
        TestApp.<WFGameManager>await(callback -> WFFramework.getGameCenter().setCurrentGame(game.getGameId(), callback));
        Activity screen = openScreen();
        WFBindings.sendDeclineInviteMove("declined");
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(game.getGameId()));
        ShadowLooper.idleMainLooper();
        // A move id above zero is required for the decline, as for the resign.
        assertTrue(WFFramework.getLocalStorage().getLastMove(game.getGameId()).getMoveId() > 0);
        assertTrue(WFBindings.isGameOver());
        assertTrue(screen.isFinishing());
    }

    /** A draw the engine sends ends the game as a draw, not as a win of either player. */
    @Test
    public void aDrawFromTheEngineShowsAsADraw()
    {
        WFGame game = TestApp.openGame();
        openScreen();
        WFBindings.sendMove(MOVE, "moveSent");
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(game.getGameId()));
        WFBindings.sendDrawMove("drawSent");
        TestApp.until(() -> !WFFramework.getGameCenter().isSendingMove(game.getGameId()));
        assertTrue(WFBindings.isGameOver());
        assertEquals(WFGame.WFGameDisplayState.Draw, WFFramework.getLocalStorage().getGame(game.getGameId()).getDisplayState());
    }

    /** The engine asks for text input from its own thread: the dialog shows and the engine's thread goes on. */
    @Test
    public void theEnginesTextInputDialogShows() throws InterruptedException
    {
        TestApp.openGame();
        View view = openScreen().findViewById(R.id.cocos2dxglsurfaceview_game_view);
        // The surface view lies inside the game view, so parents are walked up until a
        // GameshowGameView is found.
        while (!(view instanceof GameshowGameView)) {
            view = (View) view.getParent();
        }
        final GameshowGameView gameView = (GameshowGameView) view;
        // The dialog is requested from a thread other than the main one, as the engine does.
        Thread engine = new Thread(() -> gameView.showEditTextDialog("Your answer", "", 0, 0, 0, 20));
        // A daemon thread does not keep the JVM alive if it never ends.
        engine.setDaemon(true);
        engine.start();
        // Waits at most two seconds, then idles the main looper so the dialog posted to it shows;
        // a thread still alive would mean the engine thread blocked on the dialog.
        engine.join(2000);
        ShadowLooper.idleMainLooper();
        assertFalse(engine.isAlive());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof Cocos2dxEditBoxDialog && dialog.isShowing());
    }

    /** A gift sent from the engine waits for the opponent, who accepts it. */
    @Test
    public void aGiftReachesTheOpponentWhoAcceptsIt()
    {
        WFGame game = TestApp.openGame();
        openScreen();
        int ann = (int) WFFramework.getUserCenter().getCurrentUser().getUserId();
        // The bindings take ints, so the long ids are narrowed; an id above Integer.MAX_VALUE
        // would wrap.
        GameshowBindings.sendGiftingRequest(1, (int) game.getOpponentId());
        TestApp.switchTo("bob@example.com");
        sync(() -> WFFramework.getLocalStorage().getGame(game.getGameId()) != null);
        // The user data is fetched before the pending gifts are counted.
        TestApp.<WFUserData>await(callback -> WFFramework.getGameCenter().getCurrentUserData(callback));
        assertEquals(1, GameshowBindings.getNumberOfPendingGiftsFromUser(ann));
        TestApp.<WFGameManager>await(callback -> WFFramework.getGameCenter().setCurrentGame(game.getGameId(), callback));
        openScreen();
        GameshowBindings.acceptGiftsFromSender(ann);
        assertEquals(0, GameshowBindings.getNumberOfPendingGiftsFromUser(ann));
        // the gift is granted in bob's own economy account
        String bob = Long.toString(WFFramework.getUserCenter().getCurrentUser().getServerId());
        // The economy account is looked up by bob's server id and must contain the prize code of
        // prize 1, in quotes.
        String prize = GameshowJNIBridge.getPrizeCodeByPrizeID(1);
        TestApp.until(() -> TestApp.economyAccount(bob).contains("\"" + prize + "\""));
    }

    /** Back is ignored while the engine loads and within 500 ms of the last press. */
    @Test
    public void backWaitsForTheEngineAndForItsDebounce() throws InterruptedException
    {
        TestApp.openGame();
        Activity screen = TestApp.gameScreen();
        View surface = screen.findViewById(R.id.cocos2dxglsurfaceview_game_view);
        // Sent at once after the screen opens, while the engine is still loading, so it is
        // ignored.
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        // 200 ms of looper time; the second press is still ignored.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        // Real time, not looper time, is slept here; after 500 ms the third press is accepted and
        // the screen finishes.
        Thread.sleep(500);
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /** The opponent's unread chat shows on the badge; the chat button opens the chat. */
    @Test
    public void theChatButtonShowsUnreadMessagesAndOpensTheChat()
    {
        WFGame game = TestApp.openGame();
        TestApp.switchTo("bob@example.com");
        sync(() -> WFFramework.getLocalStorage().getGame(game.getGameId()) != null);
        TestApp.<WFChatMessage>await(callback -> WFFramework.getChatCenter().sendChatMessage("hi", game.getGameId(), callback));
        TestApp.switchTo("ann@example.com");
        // Both must hold: the game is stored, and its unread count is exactly 1.
        sync(() -> WFFramework.getLocalStorage().getGame(game.getGameId()) != null
                && WFFramework.getLocalStorage().getGame(game.getGameId()).getNumberOfUnreadChatMessages() == 1);
        TestApp.<WFGameManager>await(callback -> WFFramework.getGameCenter().setCurrentGame(game.getGameId(), callback));
        Activity screen = openScreen();
        TextView unread = (TextView) screen.findViewById(R.id.text_num_unread_chats);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // The badge shows the count as text.
        assertEquals("1", unread.getText().toString());

        screen.findViewById(R.id.btn_game_view_chat).performClick();
        // The chat button starts ChatActivity.
        assertEquals(ChatActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static Activity openScreen()
    {
        Activity screen = TestApp.gameScreen();
        // Gives the screen 200 ms of looper time so its delayed setup runs; the tests check the
        // loading bar and chat button only after it.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return screen;
    }

    /** A full sync, run until what it brings is stored. */
    private static void sync(BooleanSupplier stored)
    {
        // Force requests a full poll rather than a partial one.
        WFFramework.getGameCenter().refreshState(SyncServicePollType.Force);
        TestApp.until(stored);
    }

    private static void clickLatestDialog(int which)
    {
        // Idles first so a dialog posted by the previous step is shown, then again so the click's
        // own work runs.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}
