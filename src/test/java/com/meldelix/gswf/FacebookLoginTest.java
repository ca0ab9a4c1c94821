/*
 * Tests the Facebook button on the login screen. A Facebook user the server knows goes straight to
 * the game list, while an unknown one is asked to sync an e-mail account, and that sync may be
 * attached, refused or cancelled. An e-mail user who attaches Facebook from create game, when
 * another account already holds that id, is led through the merge dialogs. Server behaviour is set
 * through the standin.facebook.friends and standin.features system properties before startServer,
 * and both are cleared after every test.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.login.UserLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** Log in with Facebook from the login screen (known, unknown: attach an e-mail account, already attached: merge). */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest
{
    @After
    public void stopServer()
    {
        TestApp.stopServer();
        System.clearProperty("standin.facebook.friends");
        System.clearProperty("standin.features");
    }

    @Test
    public void aKnownFacebookUserLogsIn()
    {
        // With this entry, the logged-in user is expected to carry that entry's name.
        System.setProperty("standin.facebook.friends", "100001:Local Player");
        TestApp.startServer();
        Activity login = Screens.loginScreen().get();
        login.findViewById(R.id.button_user_login_select_facebook).performClick();
        assertEquals(GameshowGameListActivity.class.getName(), Screens.nextStarted(login).getComponent().getClassName());
        assertEquals("Local Player", WFFramework.getUserCenter().getCurrentUser().getName());
    }

    @Test
    public void anUnknownFacebookUserAttachesAnEmailAccount()
    {
        TestApp.startServer();
        // The e-mail account is made and then logged out, so the Facebook login starts with no
        // current user but has an account to sync.
        emailAccount("ann@example.com", "ann");
        ActivityController<UserLoginActivity> login = Screens.loginScreen();
        login.get().findViewById(R.id.button_user_login_select_facebook).performClick();
        // An empty password is enough for this sync to reach the game list, while the test below
        // uses a wrong one.
        Screens.sync(login, "ann@example.com", "");
        assertEquals(GameshowGameListActivity.class.getName(), Screens.nextStarted(login.get()).getComponent().getClassName());
        WFUser user = WFFramework.getUserCenter().getCurrentUser();
        assertEquals("ann", user.getName());
        // The synced account keeps its e-mail name and gains the Facebook id of the login.
        assertEquals(100001, user.getFacebookId());
    }

    @Test
    public void theSyncRefusesAWrongPasswordOrAnAccountOfAnotherFacebookUser() throws InterruptedException
    {
        TestApp.startServer();
        emailAccount("ann@example.com", "ann");
        ActivityController<UserLoginActivity> login = Screens.loginScreen();
        login.get().findViewById(R.id.button_user_login_select_facebook).performClick();
        Screens.sync(login, "ann@example.com", "wrong");
        // The password error shows only as a toast, and no activity may have started.
        Screens.until(() -> login.get().getString(R.string.error_code_password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login.get()).getNextStartedActivity());

        Thread.sleep(1600);     // the login screen drops a Facebook request within 1.5 s of the last one
        login.get().findViewById(R.id.button_user_login_select_facebook).performClick();
        Screens.sync(login, "ann.local@localhost", "any");      // the stand-in's friend Ann, whose account holds her Facebook id
        Screens.dialog(login.get(), R.string.txt_gwf_sync_failed_title);
        // The refused sync must also end the Facebook session and leave no current user.
        Screens.until(() -> !Toybox.getFacebookManager().isSessionValid());
        assertFalse(WFFramework.getUserCenter().hasCurrentUser());
    }

    @Test
    public void cancellingTheSyncLogsInWithFacebookAlone()
    {
        TestApp.startServer();
        ActivityController<UserLoginActivity> login = Screens.loginScreen();
        login.get().findViewById(R.id.button_user_login_select_facebook).performClick();
        // Passing null for both fields leads to a Facebook-only login, which is expected to reach
        // the game list.
        Screens.sync(login, null, null);
        assertEquals(GameshowGameListActivity.class.getName(), Screens.nextStarted(login.get()).getComponent().getClassName());
        assertEquals(100001, WFFramework.getUserCenter().getCurrentUser().getFacebookId());
    }

    /** An e-mail user attaching Facebook from the create-game screen, when another account holds that Facebook id. */
    @Test
    public void anAlreadyAttachedFacebookIdMergesTheAccounts()
    {
        System.setProperty("standin.facebook.friends", "100001:Local Player");
        System.setProperty("standin.features", "account-merge");
        TestApp.startServer();
        TestApp.register("bo@example.com", "bo");
        // The launcher forwards the registered user to the game list, and its started intent is
        // handed to createGameScreen.
        Activity create = Screens.createGameScreen(Screens.nextStarted(Robolectric.buildActivity(GameshowMainActivity.class).setup().get()));
        ((ViewGroup) create.findViewById(R.id.create_game_menu)).getChildAt(0).performClick();
        Screens.press(create, R.string.txt_multiple_accounts_detected, true);
        // The confirmation message must name the account that holds the Facebook id.
        TextView confirm = (TextView) Screens.dialog(create, R.string.txt_confirm_merge).findViewById(R.id.AlertDialogFragment_messageTextView);
        assertTrue(confirm.getText().toString().contains("Local Player"));
        Screens.press(create, R.string.txt_confirm_merge, true);
        // The progress dialog and then the success dialog must each appear, in that order.
        Screens.dialog(create, R.string.txt_merging_accounts);
        Screens.dialog(create, R.string.txt_merge_success_title);
        // After the merge, the Facebook id resolves to the logged-in e-mail user's name.
        assertEquals("bo", TestApp.<WFUser>await(callback -> WFFramework.getUserCenter().getFacebookUser(100001, callback)).getName());
    }

    private static void emailAccount(String email, String name)
    {
        // Leaves the account on the server with no current user, since await blocks until logout
        // calls back.
        TestApp.register(email, name);
        TestApp.<Void>await(callback -> WFFramework.getUserCenter().logout(callback));
    }
}
