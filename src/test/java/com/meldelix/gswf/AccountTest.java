/*
 * Drives the account, game-list and rename screens under Robolectric against the server TestApp
 * starts before and stops after each test. Each test registers a user, builds a screen, acts on
 * its views, then waits with until, which pumps the main looper until a condition holds or 10
 * seconds pass. Outcomes are read from the screen, toasts and dialogs, or by asking the server for
 * the current user through TestApp.await. mScreen is set by openAccount and read by fill and text,
 * so openAccount must run before either.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.facebook.GWFRenameActivity;
import com.meldelix.wfframework.ui.login.UserLoginActivity;
import com.meldelix.wfframework.ui.settings.SettingsActivity;
import com.meldelix.wfframework.ui.settings.UserAccountSettingsActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account screen loads and saves the profile, refuses bad input; a 401 logs out; rename. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    private Activity mScreen;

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
    public void accountScreenLoadsAndSavesNameEmailAndPassword()
    {
        TestApp.register("ann@example.com", "ann");
        // The account entry is the settings menu's third child; its click starts the account
        // screen, whose intent is reused below.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ViewGroup) settings.findViewById(R.id.settings_menu)).getChildAt(2).performClick();
        openAccount(shadowOf(settings).getNextStartedActivity());
        assertEquals("ann", text(R.id.edit_user_name));
        assertEquals("ann@example.com", text(R.id.edit_email_address));

        fill("anna", "anna@example.com", "secret", "secret");
        // The screen finishes only once saving is done, so waiting on it orders the server read
        // after the save.
        until(mScreen::isFinishing);
        // a new start authenticates as the stored user
        WFFramework.getRemoteService().setAuthenticatedUser(WFFramework.getUserCenter().getCurrentUser());
        // the next call goes out with the rebuilt credentials and reads what the server stored
        WFUser user = TestApp.await(callback -> WFFramework.getUserCenter().getCurrentUserInfo(callback));
        assertEquals("anna", user.getName());
        assertEquals("anna@example.com", user.getEmailAddress());
    }

    @Test
    public void badInputIsRefusedAndAnEmailChangeAsksForThePassword()
    {
        TestApp.register("ann@example.com", "ann");
        openAccount(null);
        // Each row holds name, email, password, confirmation and the expected toast; each row's
        // toast must be the newest one.
        String[][] refused = {
            {"", "ann@example.com", "", "", "You must enter a username."},
            {"ann", "ann@", "", "", "Please enter a valid email address."},
            {"ann", "ann@example.com", "se cret", "se cret", "Passwords cannot contain spaces."},
            {"ann", "ann@example.com", "secret", "secreT", "The passwords do not match."},
        };
        for (String[] form : refused)
        {
            fill(form[0], form[1], form[2], form[3]);
            assertEquals(form[4], ShadowToast.getTextOfLatestToast());
        }
        // A changed email with no password is refused by a dialog, which appears after the looper
        // runs.
        fill("ann", "new@example.com", "", "");
        ShadowLooper.idleMainLooper();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.AlertDialogFragment_messageTextView);
        assertEquals("A password is required.", message.getText().toString());
        // The screen stays open and the stored email is unchanged.
        assertFalse(mScreen.isFinishing());
        assertEquals("ann@example.com", WFFramework.getUserCenter().getCurrentUser().getEmailAddress());
    }

    @Test
    public void unauthorizedAnswerLogsOutToTheLoginScreen()
    {
        TestApp.register("ann@example.com", "ann");
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        // The game list is opened from the intent the main screen started; clearing its started
        // queue leaves only what the logout starts.
        Activity gameList = Robolectric.buildActivity(GameshowGameListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(gameList).clearNextStartedActivities();
        TestApp.stopServer();
        TestApp.startServer();  // the server no longer knows the stored account

        // Opening the account screen makes a call the restarted server refuses.
        Robolectric.buildActivity(UserAccountSettingsActivity.class).setup();
        // The user is cleared first; then the game list finishes and starts the login screen.
        until(() -> !WFFramework.getUserCenter().hasCurrentUser());
        until(gameList::isFinishing);
        Intent login = shadowOf(gameList).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told the user was deauthorized.
        assertTrue(login.getBooleanExtra(UserLoginActivity.IntentKey.UserDeauthorized.name(), false));
    }

    @Test
    public void renameStoresTheNewName()
    {
        TestApp.register("ann@example.com", "ann");
        Activity rename = Robolectric.buildActivity(GWFRenameActivity.class).setup().get();
        ((EditText) rename.findViewById(R.id.edit_username)).setText("annie");
        rename.findViewById(R.id.button_connect).performClick();
        until(rename::isFinishing);
        WFUser user = TestApp.await(callback -> WFFramework.getUserCenter().getCurrentUserInfo(callback));
        assertEquals("annie", user.getName());
    }

    @Test
    public void renameFromTheKeyboardsDoneStoresTheNewName()
    {
        TestApp.register("ann@example.com", "ann");
        Activity rename = Robolectric.buildActivity(GWFRenameActivity.class).setup().get();
        EditText name = (EditText) rename.findViewById(R.id.edit_username);
        name.setText("annie");
        // Done saves like the button; here the locally stored user is checked rather than the
        // server.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(rename::isFinishing);
        assertEquals("annie", WFFramework.getUserCenter().getCurrentUser().getName());
    }

    private void openAccount(Intent intent)
    {
        mScreen = Robolectric.buildActivity(UserAccountSettingsActivity.class, intent).setup().get();
        // The name field stays disabled until the profile loads, so this waits for the load.
        until(() -> mScreen.findViewById(R.id.edit_user_name).isEnabled());
    }

    private void fill(String name, String email, String password, String confirm)
    {
        ((EditText) mScreen.findViewById(R.id.edit_user_name)).setText(name);
        ((EditText) mScreen.findViewById(R.id.edit_email_address)).setText(email);
        ((EditText) mScreen.findViewById(R.id.edit_new_password)).setText(password);
        ((EditText) mScreen.findViewById(R.id.edit_password_confirm)).setText(confirm);
        // All four fields are set before save, so an empty string clears a field.
        mScreen.findViewById(R.id.button_save).performClick();
    }

    private String text(int id)
    {
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the screen reaches the state or 10 seconds pass. */
    private static void until(BooleanSupplier reached)
    {
        long end = System.currentTimeMillis() + 10000;
        // idleMainLooper runs only what is queued now; yield lets background work such as network
        // replies move on between passes.
        while (!reached.getAsBoolean() && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        // Fails the test if the deadline passed before the state was reached.
        assertTrue(reached.getAsBoolean());
    }
}
