package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.gamelist.LapsedUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A lapsed player (experiment on, last move past the threshold) is offered past opponents; each picked one gets a new game. */
@RunWith(RobolectricTestRunner.class)
public class LapsedUserTest
{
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
    public void aLapsedPlayerPicksAPastOpponentForANewGame()
    {
        // Eight days back passes the threshold that the second test's six days stays under.
        long ann = annLostTo(8, "bob", "cy");
        ActivityController<GameshowGameListActivity> list = Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        TestApp.runSync();
        // The offer is started by the sync, so the started intent is read only after runSync.
        Intent offer = CreateGameTest.nextStarted(list.get());
        assertEquals(LapsedUserActivity.class.getName(), offer.getComponent().getClassName());

        Activity lapsed = Robolectric.buildActivity(LapsedUserActivity.class, offer).setup().get();
        ListView opponents = (ListView) lapsed.findViewById(R.id.lapsed_user_list_view);
        // One row per opponent given to annLostTo, in the order given, so row 0 is bob and row 1
        // is cy.
        assertEquals(2, opponents.getAdapter().getCount());
        View cell = opponents.getAdapter().getView(0, null, opponents);
        // The label is the localized prefix, one space, then the opponent's name.
        assertEquals(lapsed.getString(R.string.txt_lapsed_user_play) + " bob", ((TextView) cell.findViewById(R.id.text_play_with)).getText().toString());
        CheckBox bob = (CheckBox) cell.findViewById(R.id.play_with_checkbox);
        CheckBox cy = (CheckBox) opponents.getAdapter().getView(1, null, opponents).findViewById(R.id.play_with_checkbox);
        // every past opponent starts picked, and its box shows it
        assertTrue(bob.isChecked() && cy.isChecked());
        bob.setChecked(false);
        cy.setChecked(false);
        lapsed.findViewById(R.id.lapsed_user_start_game_button).performClick();
        // With no box ticked the start button only shows this toast; the activity is not finished,
        // which the later isFinishing check relies on.
        assertEquals(lapsed.getString(R.string.txt_lapsed_user_none_selected_toast), ShadowToast.getTextOfLatestToast());
        bob.setChecked(true);
        lapsed.findViewById(R.id.lapsed_user_start_game_button).performClick();
        // Finishing means the screen has set the result that is handed to the list below.
        assertTrue(lapsed.isFinishing());

        list.pause();
        // The list is paused around receiveResult so the result arrives before onResume, the order
        // Android uses when an activity returns.
        shadowOf(list.get()).receiveResult(offer, shadowOf(lapsed).getResultCode(), shadowOf(lapsed).getResultIntent());
        list.resume();
        // Handling the result creates the game and opens the game screen.
        assertEquals(GameshowGameActivity.class.getName(), CreateGameTest.nextStarted(list.get()).getComponent().getClassName());
        // Each opponent's games are read from the server with that opponent's credentials: only
        // bob, who stayed ticked, has a game created by ann.
        assertTrue(TestApp.serverCall("GET", "/games", "bob@example.com:pw", null).contains("<created-by-user-id>" + ann + "</created-by-user-id>"));
        assertFalse(TestApp.serverCall("GET", "/games", "cy@example.com:pw", null).contains("<created-by-user-id>" + ann + "</created-by-user-id>"));
    }

    @Test
    public void aPlayerWhoMovedThisWeekIsNotOffered()
    {
        annLostTo(6, "bob");
        ActivityController<GameshowGameListActivity> list = Robolectric.buildActivity(GameshowGameListActivity.class).setup();
        TestApp.runSync();
        // Under the threshold the sync starts no activity, so there is no offer.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    /** Ann (in the lapsed-user experiment) played a game against each of these players that ended with her move the given days ago; she is the app's user. */
    private static long annLostTo(int daysAgo, String... opponents)
    {
        TestApp.serverUser("ann@example.com", "ann", "pw");
        // The login's callback result gives ann's id, which each game below needs as its
        // opponent_id.
        long ann = TestApp.<WFUser>await(callback -> WFFramework.getUserCenter().loginUser("ann@example.com", "pw", callback)).getUserId();
        for (String opponent : opponents)
        {
            TestApp.serverUser(opponent + "@example.com", opponent, "pw");
            // The opponent creates the game, so created-by-user-id in the reply is the opponent's
            // id.
            String game = TestApp.serverCall("POST", "/games?opponent_id=" + ann + "&create_type=UserName", opponent + "@example.com:pw", "<game><game_data>{}</game_data></game>");
            String gameId = game.replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1");
            // The creator's id, captured from the reply, is used as the winner in ann's final
            // move.
            String winner = game.replaceAll("(?s).*?<created-by-user-id>(\\d+)</created-by-user-id>.*", "$1");
            // ann plays, then her last move ends the game, the opponent the winner
            TestApp.serverCall("POST", "/moves", "ann@example.com:pw", "<move><game-id>" + gameId + "</game-id><move-index>0</move-index><from-x>1</from-x></move>");
            TestApp.serverCall("POST", "/moves", "ann@example.com:pw", "<move><game-id>" + gameId + "</game-id><move-index>1</move-index><from-x>100</from-x><to-x>" + winner + "</to-x></move>");
        }
        StandInServer.setUserElement("ann@example.com", "variants", "wwf_react_modal_2_android:2");
        // Called only after every game and move exists.
        StandInServer.backdate(daysAgo);
        return ann;
    }
}
