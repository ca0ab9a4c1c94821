/*
 * Tests the ways of starting a game: a random opponent, a user name search, the phone's contacts,
 * pass and play, and the rename prompt. Setup starts the server and creates the opponent's account
 * there. Each test then registers the player and drives the create screen and the screens it
 * starts, checking the started activity and the server's view of the opponent's games.
 * PhoneContacts supplies one contact for the contacts test, and the static helpers find menu rows,
 * dialog text, list cells and started activities.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.ui.facebook.GWFRenameActivity;
import com.meldelix.wfframework.ui.gamelist.ContactListActivity;
import com.meldelix.wfframework.ui.gamelist.CreateGameActivity;
import com.meldelix.wfframework.ui.gamelist.SearchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The game list's create button leads to the create screen, whose rows make new games on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateGameTest
{
    @Before
    public void startServer()
    {
        TestApp.startServer();
        // Every test needs this opponent account on the server.
        TestApp.serverUser("bob@example.com", "bob", "pw");
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void randomOpponentPairsWithAWaitingPlayer()
    {
        // A raw POST with opponent_id -1 and the Matchmaking create type leaves the opponent
        // waiting for a random match before the player registers.
        TestApp.serverCall("POST", "/games?opponent_id=-1&create_type=Matchmaking", "bob@example.com:pw", "<game><game_data>{}</game_data></game>");
        TestApp.register("ann@example.com", "ann");
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        // The sync fills the list before the create button is used.
        TestApp.runSync();
        // The header's right button starts the create screen.
        list.findViewById(R.id.header_button_right).performClick();
        Activity create = Robolectric.buildActivity(CreateGameActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        row(create, R.string.txt_create_game_title_random_opponent).performClick();
        assertEquals(GameshowGameActivity.class.getName(), nextStarted(create).getComponent().getClassName());
        assertTrue(TestApp.serverCall("GET", "/games", "bob@example.com:pw", null).contains("<name>ann</name>"));
        Activity back = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        // The idle gives the new list time to load the paired game.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(listShows(back, "bob"));
    }

    @Test
    public void randomOpponentWaitsAloneAndIsAskedForOnce()
    {
        TestApp.register("ann@example.com", "ann");
        Activity create = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        row(create, R.string.txt_create_game_title_random_opponent).performClick();
        // Null means the screen finished without starting a game, because no opponent was waiting.
        assertNull(nextStarted(create));
        assertEquals(WFGame.WFGameDisplayState.Matchmaking, WFFramework.getGameCenter().getGames(0).get(0).getDisplayState());

        Activity again = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        row(again, R.string.txt_create_game_title_random_opponent).performClick();
        ShadowLooper.idleMainLooper();
        // A second random request while already matchmaking is refused with a dialog.
        assertEquals(again.getString(R.string.txt_already_matchmaking), dialogText(R.id.AlertDialogFragment_messageTextView));
    }

    @Test
    public void byUserName()
    {
        TestApp.register("ann@example.com", "ann");
        // The controller is kept so the search result can be delivered with pause, receiveResult
        // and resume, as the platform would.
        ActivityController<CreateGameActivity> create = Robolectric.buildActivity(CreateGameActivity.class).setup();
        row(create.get(), R.string.txt_create_game_title_user_name).performClick();
        Intent search = shadowOf(create.get()).getNextStartedActivity();
        Activity searchScreen = Robolectric.buildActivity(SearchUserActivity.class, search).setup().get();
        ((EditText) searchScreen.findViewById(R.id.edit_search)).setText("bob");
        searchScreen.findViewById(R.id.button_search).performClick();
        // The search screen finishes once it has a result to return.
        Screens.until(searchScreen::isFinishing);

        create.pause();
        // The result is delivered against the intent that started the search.
        shadowOf(create.get()).receiveResult(search, shadowOf(searchScreen).getResultCode(), shadowOf(searchScreen).getResultIntent());
        create.resume();
        assertEquals(GameshowGameActivity.class.getName(), nextStarted(create.get()).getComponent().getClassName());
        assertTrue(TestApp.serverCall("GET", "/games", "bob@example.com:pw", null).contains("<name>ann</name>"));
    }

    @Test
    public void fromThePhonesContacts()
    {
        // The provider is registered under the contacts authority, so the contact list reads from
        // it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        TestApp.register("ann@example.com", "ann");
        Activity create = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        row(create, R.string.txt_create_game_title_contact_list).performClick();
        Activity contacts = Robolectric.buildActivity(ContactListActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.list_contacts);
        list.performItemClick(null, 1, 1);    // row 0 is the letter divider
        ShadowLooper.idleMainLooper();
        assertEquals(contacts.getString(R.string.txt_would_you_like_to_start_a_game_with_1, "Bob Example"),
                dialogText(R.id.AlertDialogFragment_messageTextView));

        // Confirming the dialog creates the game with the contact.
        ShadowDialog.getLatestDialog().findViewById(R.id.AlertDialogFragment_positiveButton).performClick();
        assertEquals(GameshowGameActivity.class.getName(), nextStarted(contacts).getComponent().getClassName());
        assertTrue(TestApp.serverCall("GET", "/games", "bob@example.com:pw", null).contains("<name>ann</name>"));
    }

    @Test
    public void passAndPlayIsAGameAgainstPlayerTwo()
    {
        TestApp.register("ann@example.com", "ann");
        // Pass and play starts on the player's own move.
        WFGame game = TestApp.await(callback -> WFFramework.getGameCenter().createPassAndPlayGame(callback));
        assertTrue(game.isPassAndPlay());
        assertEquals(WFGame.WFGameDisplayState.YourMove, game.getDisplayState());
    }

    @Test
    public void theRenamePromptGivesTheUserAChosenName()
    {
        TestApp.register("ann@example.com", "ann");
        Activity rename = Robolectric.buildActivity(GWFRenameActivity.class).setup().get();
        ((EditText) rename.findViewById(R.id.edit_username)).setText("bob");
        rename.findViewById(R.id.button_connect).performClick();
        // The name is taken, so a toast appears and the screen stays open.
        Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(rename.isFinishing());

        ((EditText) rename.findViewById(R.id.edit_username)).setText("annie");
        rename.findViewById(R.id.button_connect).performClick();
        Screens.until(rename::isFinishing);
        // A free name is accepted; the screen finishes and the current user is renamed, and the
        // server's user lookup under the new name finds the account.
        assertEquals("annie", WFFramework.getUserCenter().getCurrentUser().getName());
        assertTrue(TestApp.serverCall("GET", "/users?name=annie", "bob@example.com:pw", null).contains("ann@example.com"));
    }

    /** The phone's contacts: Bob with his e-mail address. */
    public static class PhoneContacts extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The contacts URI returns one contact with id 7. Every other URI gets an e-mail
            // cursor, which has a row only for the Email content URI and is empty otherwise.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
            {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[] {"7", "Bob Example"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS});
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI))
            {
                cursor.addRow(new Object[] {"bob@example.com"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate()
        {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /** The create screen's row titled with the given string. */
    static View row(Activity create, int title)
    {
        // Rows are matched by comparing their text with the resolved string; an AssertionError
        // names the missing title.
        ViewGroup menu = (ViewGroup) create.findViewById(R.id.create_game_menu);
        for (int i = 0; i < menu.getChildCount(); i++)
        {
            if (((TextView) menu.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(create.getString(title)))
            {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + create.getString(title));
    }

    static String dialogText(int id)
    {
        // Reads a text view from the most recent dialog; the caller must know one is showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Whether some cell of the game list shows the text. */
    static boolean listShows(Activity gameList, String text)
    {
        // Each cell is built from the adapter, so cells off screen are checked too.
        ListView list = (ListView) gameList.findViewById(R.id.game_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (shows(list.getAdapter().getView(i, null, list), text))
            {
                return true;
            }
        }
        return false;
    }

    static boolean shows(View view, String text)
    {
        // A depth-first search whose match must equal the whole text of one TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return true;
        }
        // The instanceof test is in the loop condition, so views with no children end the search
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (shows(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the activity starts another one (null when it finishes instead). */
    static Intent nextStarted(Activity activity)
    {
        // The array lets the lambda save the intent, since getNextStartedActivity removes it from
        // the queue when it returns it.
        Intent[] next = new Intent[1];
        Screens.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null || activity.isFinishing());
        return next[0];
    }
}
