/*
 * Builds the launcher activity under Robolectric with the server running, and checks where it
 * sends the user by reading the intents it starts. With no stored user it starts the game screen
 * and then the login; once a user is registered it starts the game list.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.login.UserLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher, through the manifest's Application, leads to the login or the game list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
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
    public void firstLaunchShowsTheLoginAndTheTutorialGame()
    {
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        // Intents come out in the order they were started, first the game screen and then the
        // login, so these two reads must stay in this order.
        assertEquals(GameshowGameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(UserLoginActivity.class, login).setup().get();
        // The login screen is built from the launcher's intent; the e-mail button must be visible,
        // while the Facebook button only has to exist.
        Button email = (Button) screen.findViewById(R.id.button_user_login_select_gwf);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertNotNull(screen.findViewById(R.id.button_user_login_select_facebook));
        // e-mail and password has no log in behind it, so it is not offered
        assertEquals(View.GONE, screen.findViewById(R.id.button_user_login_select_zauth).getVisibility());
    }

    @Test
    public void aStoredUserLandsInTheGameList()
    {
        // Registering through the user center stores the current user before the launcher runs,
        // and that is what sends the launcher to the game list.
        TestApp.register("ann@example.com", "ann");
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        assertEquals(GameshowGameListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
