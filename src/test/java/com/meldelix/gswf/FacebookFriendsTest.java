/*
 * Drives the Facebook friends screen from login to a started game. createScreen logs in with
 * Facebook and opens create game, and friendsScreen opens the first create-game menu entry and
 * waits for three friends. The test then invites a friend who does not play and starts a game with
 * one who does. The friend list is seeded through the standin.facebook.friends system property,
 * which is set before the server starts and cleared after every test. names and click build each
 * row with getView instead of reading the ListView's children.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.ui.facebook.FacebookContactsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Facebook friends: the stand-in's friends listed, one who does not play invited, a game against one who plays (a suggested friend: SuggestedFriendTest). */
@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsTest
{
    @After
    public void stopServer()
    {
        TestApp.stopServer();
        System.clearProperty("standin.facebook.friends");
    }

    @Test
    public void aFacebookFriendIsInvitedAndAnotherPlayed()
    {
        // Each entry is an id:name pair; the first entry's name is not among the names expected
        // below, while a third expected name is not in this property.
        System.setProperty("standin.facebook.friends", "100001:Local Player,100002:Ann Local,100003:Ben Local");
        TestApp.startServer();
        ActivityController<FacebookContactsActivity> friends = friendsScreen();
        ListView list = (ListView) friends.get().findViewById(R.id.list_fb_friends);
        assertEquals("[Ann Local, Ben Local, Cat Local]", names(list).toString());

        click(list, "Cat Local");       // not a player: invited (a send key, then the app-request dialog)
        // Screens.until polls until the latest toast equals the invite success message.
        Screens.until(() -> friends.get().getString(R.string.txt_invite_facebook_success_message).equals(ShadowToast.getTextOfLatestToast()));

        click(list, "Ann Local");
        Screens.press(friends.get(), R.string.txt_start_game, true);
        assertEquals(GameshowGameActivity.class.getName(), Screens.nextStarted(friends.get()).getComponent().getClassName());
        // The current game's opponent must be the friend that was clicked.
        assertEquals("Ann Local", WFFramework.getGameCenter().getCurrentGameManager().getOpponent().getName());
    }

    /** Logs in with Facebook, then the game list's create game. */
    static Activity createScreen()
    {
        // nextStarted gives the intent the Facebook button started, which Screens.createGameScreen
        // takes to reach the create-game screen.
        Activity login = Screens.loginScreen().get();
        login.findViewById(R.id.button_user_login_select_facebook).performClick();
        return Screens.createGameScreen(Screens.nextStarted(login));
    }

    /** Logs in with Facebook, then create game, Facebook friends. */
    private static ActivityController<FacebookContactsActivity> friendsScreen()
    {
        Activity create = createScreen();
        ((ViewGroup) create.findViewById(R.id.create_game_menu)).getChildAt(0).performClick();
        Intent intent = Screens.nextStarted(create);
        assertEquals(FacebookContactsActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a new controller, because Robolectric records a
        // started activity rather than creating it.
        ActivityController<FacebookContactsActivity> friends = Robolectric.buildActivity(FacebookContactsActivity.class, intent).setup();
        ListView list = (ListView) friends.get().findViewById(R.id.list_fb_friends);
        // The list is not full at setup, so the helper waits until exactly three names show.
        Screens.until(() -> names(list).size() == 3);
        return friends;
    }

    /** The friends' names the list shows, in order (section headers left out). */
    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<String>();
        // The adapter may still be null while the friends load, and the list then reads as empty,
        // which lets until keep polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_name);
            if (name != null)
            {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static void click(ListView list, String name)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.text_name);
            if (text != null && name.equals(text.getText().toString()))
            {
                // The built row and the adapter's item id are passed, so the listener gets the
                // same arguments as a real tap.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no row shows that name.
        throw new AssertionError(name + " is not listed");
    }
}
