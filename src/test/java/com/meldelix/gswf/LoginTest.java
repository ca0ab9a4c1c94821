package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants.DialogId;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A new user logs in by e-mail from the login screen the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    /**
     * Null until the first connect; JUnit makes a new instance per test, so every test starts with
     * null, and a second connect in one test reuses the same screen.
     */
    private FragmentActivity mLogin;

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
    public void anUnknownEmailChoosesANameAndRegisters()
    {
        connect("new@example.com");
        // An unknown address leads to the choose-name dialog before any game list opens.
        answer(DialogId.UserLoginFragment_ChooseUsername, "newbie");
        awaitGameList();
        assertEquals("newbie", WFFramework.getUserCenter().getCurrentUser().getName());
    }

    @Test
    public void aTakenNameIsAskedForAgain()
    {
        TestApp.serverUser("ann@example.com", "ann", "pw");
        connect("other@example.com");
        answer(DialogId.UserLoginFragment_ChooseUsername, "ann");
        // The server refuses the taken name, so a second dialog asks again and its answer is
        // accepted.
        answer(DialogId.UserLoginFragment_UsernameTaken, "ann2");
        awaitGameList();
        assertEquals("ann2", WFFramework.getUserCenter().getCurrentUser().getName());
    }

    @Test
    public void aPasswordIsAskedForUntilItIsRight()
    {
        TestApp.serverUser("pat@example.com", "pat", "secret");
        connect("pat@example.com");
        // answer returns the title the dialog showed when answered, so the second password
        // dialog's title reports the previous wrong try.
        assertEquals("Enter the password for pat@example.com", answer(DialogId.UserLoginFragment_Password, "wrong"));
        assertEquals("Incorrect password", answer(DialogId.UserLoginFragment_Password, "secret"));
        awaitGameList();
        assertEquals("pat", WFFramework.getUserCenter().getCurrentUser().getName());
    }

    @Test
    public void theFormRefusesAnInvalidOrEmptyEmail()
    {
        // A malformed and an empty address must be refused the same way; the second pass reuses
        // the screen kept in mLogin.
        for (String email : new String[] { "not-an-email", "" })
        {
            connect(email);
            assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(mLogin).getNextStartedActivity());
            // Dialog fragments are tagged DIALOG plus the DialogId's ordinal, the same tag answer
            // looks for.
            assertNull(mLogin.getSupportFragmentManager().findFragmentByTag(WFBaseFragment.DIALOG + DialogId.UserLoginFragment_Progress.ordinal()));
            assertFalse(WFFramework.getUserCenter().hasCurrentUser());
        }
    }

    /** From the launcher: the login screen, "play with e-mail", the address typed, connect. */
    private void connect(String email)
    {
        if (mLogin == null)
        {
            mLogin = Screens.loginScreen().get();
        }
        mLogin.findViewById(R.id.button_user_login_select_gwf).performClick();
        // Runs what the first click posted before the e-mail field is looked up and filled.
        ShadowLooper.idleMainLooper();
        ((EditText) mLogin.findViewById(R.id.edit_user_login_gwf_email)).setText(email);
        mLogin.findViewById(R.id.button_user_login_gwf_connect).performClick();
    }

    /** Waits for the dialog, types the answer and taps its positive button; returns the title it showed. */
    private String answer(DialogId id, String text)
    {
        // A one-element array lets the lambda store the fragment it finds, since captured locals
        // must be effectively final.
        Fragment[] dialog = new Fragment[1];
        // Both the fragment and its view are required: a fragment added to the manager has no view
        // until it is created.
        Screens.until(() -> (dialog[0] = mLogin.getSupportFragmentManager().findFragmentByTag(WFBaseFragment.DIALOG + id.ordinal())) != null
            && dialog[0].getView() != null);
        View view = dialog[0].getView();
        ((EditText) view.findViewById(R.id.AlertDialogFragment_editText)).setText(text);
        String title = ((TextView) view.findViewById(R.id.AlertDialogFragment_titleTextView)).getText().toString();
        view.findViewById(R.id.AlertDialogFragment_positiveButton).performClick();
        // Lets the positive button's posted work run before the next dialog is looked for.
        ShadowLooper.idleMainLooper();
        return title;
    }

    private void awaitGameList()
    {
        // The login screen's next started activity must be the game list.
        assertEquals(GameshowGameListActivity.class.getName(), Screens.nextStarted(mLogin).getComponent().getClassName());
    }
}
