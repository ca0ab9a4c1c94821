/*
 * Tests the game list against the server, using games that a second server user starts against the
 * registered user. Games must appear in their sections, and pulls must sync new games. Only
 * finished games may be deleted, a recycled cell must delete the game it shows, game-over prompts
 * must repeat after a rematch, and launch actions and a create-game link must open their screens.
 * boCreates posts games through raw server calls with the BO credentials and parses the new id
 * from the reply. start goes through the launcher, so links reach the list as they would on a
 * device. settle is the single wait: it polls the main looper, running started services, and after
 * each test it waits for any refresh to end before the server stops.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFGameCenterObserver;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.gamelist.CreateGameActivity;
import com.meldelix.wfframework.ui.gamelist.GameListView.PanelRegistration;
import com.meldelix.wfframework.WFFrameworkConstants.DialogId;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.settings.SettingsActivity;
import com.meldelix.wfframework.ui.store.StoreActivity;
import com.meldelix.wfframework.ui.settings.UserAccountSettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game list a stored user lands in, with games another user made on the server. */
@RunWith(RobolectricTestRunner.class)
public class GameListTest
{
    /**
     * Credentials in email:password form, as serverCall takes them; they must match the serverUser
     * call in startServer.
     */
    private static final String BO = "bo@example.com:pw";

    /**
     * The registered local user, whose server id is the opponent_id of every game posted here.
     */
    private WFUser mMe;
    /**
     * Server id of the second user, used as the sender_id of the create-game link.
     */
    private long mBo;
    /**
     * The game list from the latest start call; rows and every cell lookup read it, so start must
     * run first.
     */
    private ListView mList;

    @Before
    public void startServer()
    {
        TestApp.startServer();
        mMe = TestApp.register("me@example.com", "me");
        mBo = TestApp.serverUser("bo@example.com", "bo", "pw");
    }

    @After
    public void stopServer()
    {
        // no sync of this test may run on into the next one's app
        settle(() -> !WFFramework.getGameCenter().isRefreshStateInProgress());
        TestApp.stopServer();
    }

    @Test
    public void gamesShowInTheirSectionsAndATapOpensOne()
    {
        // A turn, no move and a resign give the one YourMoveGame, TheirMoveGame and YouBeatGame
        // rows expected below.
        long yours = boCreates(0);
        boCreates(-1);
        boCreates(99);
        FragmentActivity screen = start(null);
        settle(() -> rows().contains(PanelRegistration.YouBeatGame));
        assertEquals("[CreateGame, YourMoveHeader, YourMoveGame, FacebookButton, Dashboard, TheirMoveHeader, TheirMoveGame, GameOverHeader, YouBeatGame, Copyright]",
            rows().toString());
        // Every row is built once so each row kind's view code runs; only the third row is
        // checked.
        for (int i = 0; i < rows().size(); i++)
        {
            mList.getAdapter().getView(i, null, mList);
        }
        // Position 2 is the YourMoveGame row in the order asserted above.
        View cell = mList.getAdapter().getView(2, null, mList);
        assertTrue(((TextView) cell.findViewById(R.id.text_words_with)).getText().toString().contains("bo"));

        mList.performItemClick(cell, 2, 2);
        assertEquals(GameshowGameActivity.class.getName(), Screens.nextStarted(screen).getComponent().getClassName());
        // Tapping must make that game current, matching the id the first boCreates returned.
        assertEquals(yours, WFFramework.getGameCenter().getCurrentGameId());
    }

    /** Each pull's sync, which stores the games and moves on its own thread while the list reads them, ends. */
    @Test
    public void aPullSyncsWhatTheServerGotMeanwhile()
    {
        start(null);
        // Waits for the first sync to complete and for no refresh to run, so each pull below
        // starts from a settled list.
        settle(() -> WFFramework.getUserCenter().getUserPreferences().isFirstTimeSyncCompleted() && !WFFramework.getGameCenter().isRefreshStateInProgress());
        // Three rounds of 20 new games each, so after each pull local storage must hold 20, 40 and
        // then 60 games.
        for (int games = 20; games <= 60; games += 20)
        {
            for (int i = 0; i < 20; i++)
            {
                boCreates(0);
            }
            // Copied to an effectively final local for use in the lambda.
            int stored = games;
            long now = SystemClock.uptimeMillis();
            // A down at y 5 and an up at y 400, 300 ms later, drag the list down for its pull to
            // refresh.
            mList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
            mList.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 50, 400, 0));
            // All three conditions must hold together: the rows are listed, the stored count is
            // reached and the refresh indicator is off.
            settle(() -> rows().contains(PanelRegistration.YourMoveGame) && WFFramework.getLocalStorage().findGames().size() == stored && !((PullToRefreshListView) mList).isRefreshing());
        }
    }

    @Test
    public void onlyAFinishedGameCanBeDeleted()
    {
        boCreates(0);
        boCreates(99);
        start(null);
        settle(() -> rows().contains(PanelRegistration.YouBeatGame));
        int active = rows().indexOf(PanelRegistration.YourMoveGame);
        // The long-click listener returns false for an active game.
        assertFalse(mList.getOnItemLongClickListener().onItemLongClick(mList, mList.getAdapter().getView(active, null, mList), active, active));

        int over = rows().indexOf(PanelRegistration.YouBeatGame);
        View cell = mList.getAdapter().getView(over, null, mList);
        // A finished game's long click is consumed and shows its delete button.
        assertTrue(mList.getOnItemLongClickListener().onItemLongClick(mList, cell, over, over));
        View delete = cell.findViewById(R.id.button_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        settle(() -> !rows().contains(PanelRegistration.YouBeatGame));
        // Deleting the finished game leaves the active game in place.
        assertTrue(rows().contains(PanelRegistration.YourMoveGame));
    }

    /** A finished game's cell handed back for another built finished game deletes the game it now shows. */
    @Test
    public void aReusedCellDeletesTheGameItShows()
    {
        boCreates(99);
        // A third server user posts a game and a resign move, as boCreates(99) does, so two
        // finished rows from different opponents are listed.
        TestApp.serverUser("cy@example.com", "cy", "pw");
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(TestApp.serverCall("POST", "/games?opponent_id=" + mMe.getServerId(), "cy@example.com:pw", "<game></game>"));
        id.find();
        TestApp.serverCall("POST", "/moves", "cy@example.com:pw", "<move><game-id>" + id.group(1) + "</game-id><move-index>0</move-index><from-x>99</from-x><text></text></move>");
        start(null);
        // The first and last YouBeatGame rows differ only once both finished games are listed.
        settle(() -> rows().indexOf(PanelRegistration.YouBeatGame) < rows().lastIndexOf(PanelRegistration.YouBeatGame));
        int kept = rows().indexOf(PanelRegistration.YouBeatGame);
        int gone = rows().lastIndexOf(PanelRegistration.YouBeatGame);
        View cell = mList.getAdapter().getView(kept, null, mList);
        String keptText = ((TextView) cell.findViewById(R.id.text_words_with)).getText().toString();
        // The gone row is built fresh once, and then the kept row's cell is passed back as
        // convertView for it, so that same view now shows the other game.
        mList.getAdapter().getView(gone, null, mList);
        cell = mList.getAdapter().getView(gone, cell, mList);
        // Delete is pressed on the reused cell, and it must remove the game bound last rather than
        // the one the cell was first built for.
        assertTrue(mList.getOnItemLongClickListener().onItemLongClick(mList, cell, gone, gone));
        cell.findViewById(R.id.button_delete).performClick();
        settle(() -> rows().indexOf(PanelRegistration.YouBeatGame) == rows().lastIndexOf(PanelRegistration.YouBeatGame));
        View left = mList.getAdapter().getView(rows().indexOf(PanelRegistration.YouBeatGame), null, mList);
        // The remaining finished row must show the kept game's text.
        assertEquals(keptText, ((TextView) left.findViewById(R.id.text_words_with)).getText().toString());
    }

    /** Once a rematch from a game-over prompt is open, the next game that ends is prompted as well. */
    @Test
    public void aGameOverAfterAnOpenedRematchIsPromptedToo()
    {
        long first = boCreates(0);
        long second = boCreates(0);
        FragmentActivity screen = start(null);
        settle(() -> WFFramework.getUserCenter().getUserPreferences().isFirstTimeSyncCompleted() && !WFFramework.getGameCenter().isRefreshStateInProgress());
        // This refresh result names the first game as resigned, as a sync would report it.
        gameOver(screen, first);
        settle(() -> prompt(screen) != null);
        prompt(screen).findViewById(R.id.AlertDialogFragment_positiveButton).performClick();
        assertEquals(GameshowGameActivity.class.getName(), Screens.nextStarted(screen).getComponent().getClassName());
        // The prompt must close once the rematch opens; otherwise the check after the second game
        // over would see the old prompt.
        settle(() -> prompt(screen) == null);
        gameOver(screen, second);
        settle(() -> prompt(screen) != null);
    }

    @Test
    public void launchActionsOpenTheirScreens()
    {
        assertEquals(SettingsActivity.class.getName(), launched("showSettings"));
        assertEquals(UserAccountSettingsActivity.class.getName(), launched("showUserAccountSettings"));
        assertEquals(CreateGameActivity.class.getName(), launched("showCreateGame&sender_id=2"));
        assertEquals(StoreActivity.class.getName(), launched("showStore"));
    }

    @Test
    public void aCreateGameLinkOffersAGameWithItsSenderAndOpensIt()
    {
        FragmentActivity screen = start(Uri.parse("gswf://open?launchAction=createGame&sender_id=" + mBo + "&sender_name=bo"));
        String tag = WFBaseFragment.DIALOG + DialogId.GameListFragment_CreateGameNotifPrompt.ordinal();
        settle(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null && screen.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        View prompt = screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
        assertTrue(((TextView) prompt.findViewById(R.id.AlertDialogFragment_messageTextView)).getText().toString().contains("bo"));
        prompt.findViewById(R.id.AlertDialogFragment_positiveButton).performClick();
        assertEquals(GameshowGameActivity.class.getName(), Screens.nextStarted(screen).getComponent().getClassName());
        assertEquals(mBo, WFFramework.getGameCenter().getGame(WFFramework.getGameCenter().getCurrentGameId()).getOpponentId());
    }

    /** The game list hears from a sync that this game ended, the opponent having resigned. */
    private static void gameOver(FragmentActivity screen, long gameId)
    {
        // onRefresh is called directly on the list's root fragment, with only the game-over map
        // filled; the tag must match the one the activity gives that fragment.
        Set<Long> none = Collections.emptySet();
        ((WFGameCenterObserver) screen.getSupportFragmentManager().findFragmentByTag("GameshowGameListActivity-RootFragment")).onRefresh(
            none, none, none, none, Collections.singletonMap(gameId, WFGameOverReason.TheyResigned), none, false);
    }

    /** The game-over prompt's view, or null while none shows. */
    private static View prompt(FragmentActivity screen)
    {
        Fragment prompt = screen.getSupportFragmentManager().findFragmentByTag(WFBaseFragment.DIALOG + DialogId.GameListFragment_CreateGamePrompt.ordinal());
        // A dialog fragment that has no view yet counts as not shown.
        return (prompt == null) ? null : prompt.getView();
    }

    private String launched(String action)
    {
        FragmentActivity screen = start(Uri.parse("gswf://open?launchAction=" + action));
        // Reads the first activity the game list started, since start already took the launcher's
        // intent.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** The launcher, with a deep link or none, and the game list it forwards to. */
    private FragmentActivity start(Uri data)
    {
        // A null data gives an intent that carries no link.
        FragmentActivity main = Robolectric.buildActivity(GameshowMainActivity.class, new Intent().setData(data)).setup().get();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(GameshowGameListActivity.class.getName(), list.getComponent().getClassName());
        // The list is built from the launcher's intent, so whatever that intent carries reaches
        // the list.
        FragmentActivity screen = Robolectric.buildActivity(GameshowGameListActivity.class, list).setup().get();
        mList = (ListView) screen.findViewById(R.id.game_list);
        return screen;
    }

    /** Lets time pass on the main looper, running the services the app starts, until the condition holds. */
    private static void settle(BooleanSupplier condition)
    {
        Screens.until(() -> {
            // Services started since the last poll run before the condition is tested, so work the
            // app hands to services can satisfy it.
            TestApp.runStartedServices();
            return condition.getAsBoolean();
        });
    }

    private List<Object> rows()
    {
        // Adapter items are collected so tests can compare row kinds by order, indexOf or
        // lastIndexOf.
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++)
        {
            rows.add(mList.getAdapter().getItem(i));
        }
        return rows;
    }

    /** bo starts a game against me; x is the first move's kind (0 a turn, 99 a resign) or -1 for none yet. */
    private long boCreates(int x)
    {
        // opponent_id is the local user's server id, and the new game's id is the first <id>
        // element in the reply.
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(TestApp.serverCall("POST", "/games?opponent_id=" + mMe.getServerId(), BO, "<game></game>"));
        id.find();
        // A negative x posts no move, so the game has no move yet.
        if (x >= 0)
        {
            // move-index 0 makes this the game's first move, and from-x carries the kind given by
            // x.
            TestApp.serverCall("POST", "/moves", BO, "<move><game-id>" + id.group(1) + "</game-id><move-index>0</move-index><from-x>" + x + "</from-x><text></text></move>");
        }
        return Long.parseLong(id.group(1));
    }
}
