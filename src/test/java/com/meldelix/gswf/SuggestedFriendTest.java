/*
 * Sets the Facebook friend list through a system property, starts the server, turns suggestions on
 * in its config and sets the friend's user elements. It then opens the create screen and starts a
 * game against the suggested friend. The property is cleared after the test so later tests do not
 * get this friend list.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Suggested friend: with the server config turning suggestions on, a Facebook friend in the low
 * engagement band is offered on the create screen, and a game against them is made.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestedFriendTest
{
    @After
    public void stopServer()
    {
        TestApp.stopServer();
        System.clearProperty("standin.facebook.friends");
    }

    @Test
    public void aSuggestedFriendIsOfferedAndPlayed()
    {
        // Entries are id:name pairs separated by commas; the second one is the friend expected in
        // the suggestion row.
        System.setProperty("standin.facebook.friends", "100001:Local Player,100002:Ann Local,100003:Ben Local");
        TestApp.startServer();
        StandInServer.putConfig("EnableSuggestedFriends", "YES");
        StandInServer.setUserElement("ann.local@localhost", "created-at", "2020-01-01T00:00:00Z");    // not new: in the low band
        // Together with the creation time, an active game count of 1 places this friend in the low
        // band that suggestions pick from.
        StandInServer.setUserElement("ann.local@localhost", "active-game-count", "1");
        Activity create = FacebookFriendsTest.createScreen();
        ViewGroup menu = (ViewGroup) create.findViewById(R.id.create_game_menu);
        // The suggestion is the third row, index 2, of the create menu.
        TextView row = (TextView) menu.getChildAt(2).findViewById(R.id.text);
        assertEquals(create.getString(R.string.txt_create_game_title_suggested_friend, "Ann Local"), row.getText().toString());

        menu.getChildAt(2).performClick();
        // Confirming the suggested-friend dialog with its positive button starts the game screen,
        // and the new current game's opponent is the suggested friend.
        Screens.press(create, R.string.txt_suggested_friend_title, true);
        assertEquals(GameshowGameActivity.class.getName(), Screens.nextStarted(create).getComponent().getClassName());
        assertEquals("Ann Local", WFFramework.getGameCenter().getCurrentGameManager().getOpponent().getName());
    }
}
