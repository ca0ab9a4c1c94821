/*
 * Checks against the server TestApp starts that the install-referrer broadcast's referrer is
 * stored and that the app's screens report install-tracking events. The test drives activities
 * through Robolectric and posts a user straight to the server as an account made elsewhere. It
 * then polls the server's per-event counters with awaitCount, idling the main looper so that
 * queued work runs.
 */
package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.meldelix.gswf.TestApp;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.ui.login.UserLoginActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The install referrer broadcast and the install tracking events the app's screens send. */
@RunWith(RobolectricTestRunner.class)
public class ReferralAndTrackingTest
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
    public void theReferrerIsKeptAndLaunchLoginOpenAndCloseAreTracked() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        // Lets the receiver that the broadcast queued on the main looper run before the referral
        // is read back.
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=friend", ReferralReceiver.getReferralString(app));

        // the first launch is sent once
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        // A second launch. app_launch must still count 1 here and again at the end.
        Robolectric.buildActivity(GameshowMainActivity.class).setup();
        awaitCount("app_launch", 1);

        // a log in with an account made elsewhere maps it
        signUpElsewhere("cy@example.com");
        // Skips the first activity that main started; the one after it is the intent the login
        // screen is built from.
        shadowOf(main).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(UserLoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.button_user_login_select_gwf).performClick();
        ((EditText) login.findViewById(R.id.edit_user_login_gwf_email)).setText("cy@example.com");
        login.findViewById(R.id.button_user_login_gwf_connect).performClick();
        awaitCount("network_map", 1);

        // Setting the list up and then pausing it must report exactly one app_open and one
        // app_close.
        Robolectric.buildActivity(GameshowGameListActivity.class).setup().pause();
        awaitCount("app_open", 1);
        awaitCount("app_close", 1);
        assertEquals(1, StandInServer.getCount("install_tracking/app_launch"));
    }

    private static void signUpElsewhere(String email) throws Exception
    {
        // POSTs an XML user to the server's /users and expects 201 Created.
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.getBaseUrl() + "/users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(("<user><email>" + email + "</email></user>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
    }

    private static void awaitCount(String event, int count) throws InterruptedException
    {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each round. It then
        // asserts the exact count with the event name as the message, so an extra event fails as
        // well.
        for (long end = System.currentTimeMillis() + 10000; StandInServer.getCount("install_tracking/" + event) < count
                && System.currentTimeMillis() < end; Thread.sleep(20))
        {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(event, count, StandInServer.getCount("install_tracking/" + event));
    }
}
