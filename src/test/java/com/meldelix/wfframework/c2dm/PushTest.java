/*
 * Exercises push handling end to end against the server that TestApp starts. C2DM broadcasts go
 * through the app's receiver, which starts WFSyncService; push() runs that service by hand, waits
 * for the LastSync setting to change and returns the notifications posted. ben() acts as one of
 * the server's own players, creating games, moves, chats and nudges against the registered user.
 * The tests check notification text, the intents the notifications open, the registration back-off
 * times kept in WFUserPreferences, and the sync alarm set when the game list pauses.
 */
package com.meldelix.wfframework.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.meldelix.gswf.TestApp;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.ui.store.StoreActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** C2DM registration and push messages through the manifest's receiver, the sync service and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private Application mApp;

    @Before
    public void startServer()
    {
        TestApp.startServer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void aPushSyncsAndItsNotificationOpensTheListOnTheGame() throws Exception
    {
        // Registers a user and delivers a registration id. That id reaching the server is checked
        // below through its device_token count.
        WFUser ann = TestApp.register("ann@example.com", "ann");
        send(c2dm("REGISTRATION").putExtra("registration_id", "reg-1"));
        long game = ben("/games?opponent_id=" + ann.getUserId(), "<game><game_data></game_data></game>");
        // Move index 0 in the new game leaves the registered user to play, which the notification
        // text announces.
        ben("/moves", "<move><game-id>" + game + "</game-id><move-index>0</move-index><text>hi</text></move>");

        Notification notification = push().get(0);
        assertTrue(StandInServer.getCount("device_token reg-1") > 0);
        assertEquals("Your move against Ben Local", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameshowGameListActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(game, tap.getLongExtra("GameId", -1));
        // the list opens on it and takes its notification down
        Robolectric.buildActivity(GameshowGameListActivity.class, tap).setup();
        assertTrue(shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void withUniqueNotificationsEachGamesNotificationOpensThatGame() throws Exception
    {
        // Set before register so that the login answer carries the feature. It is cleared in
        // finally so later tests get the default answer.
        System.setProperty("standin.features", "unique_notifications");
        try
        {
            WFUser ann = TestApp.register("ann@example.com", "ann");     // the login answer turns the feature on
            long first = ben("/games?opponent_id=" + ann.getUserId(), "<game><game_data></game_data></game>");
            long second = ben("/games?opponent_id=" + ann.getUserId(), "<game><game_data></game_data></game>");
            ben("/moves", "<move><game-id>" + first + "</game-id><move-index>0</move-index><text>hi</text></move>");
            ben("/moves", "<move><game-id>" + second + "</game-id><move-index>0</move-index><text>hi</text></move>");
            push();

            NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
            for (long game : new long[] { first, second })
            {
                // With the feature on, each game's notification is posted under its game id cast
                // to int. Both lookups must find a notification whose intent names that same game.
                Notification notification = shadowOf(notifications).getNotification((int) game);
                assertEquals(game, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("GameId", -1));
            }
        }
        finally
        {
            System.clearProperty("standin.features");
        }
    }

    @Test
    public void aLocalNotificationsLinkOpensTheStoreThroughTheLauncher() throws Exception
    {
        TestApp.register("ann@example.com", "ann");
        // Stores a local notification for the user on the server, and the next sync posts it with
        // its link and launch action.
        StandInServer.setUserElement("ann@example.com", "local-notification-json",
                "[{\"alert\":\"Coins are waiting\",\"url\":\"gswf://open\",\"action_params\":{\"launch_action\":\"showStore\"}}]");
        Intent tap = shadowOf(push().get(0).contentIntent).getSavedIntent();
        // the system resolves the link to the launcher, which forwards it to the game list
        assertEquals(GameshowMainActivity.class.getName(), mApp.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // main forwards the link to the list, and the list, given showStore, starts StoreActivity.
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class, tap).setup().get();
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(StoreActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedRegistrationBacksOffAndHoldsTheNextAttempt()
    {
        WFUserPreferences preferences = WFFramework.getLocalStorage().getUserPreferences();
        long now = System.currentTimeMillis();
        // Each SERVICE_NOT_AVAILABLE doubles the delay, 60 s and then 120 s, both counted from the
        // same starting time. ACCOUNT_MISSING puts the next attempt a week out.
        send(c2dm("REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertNear(now + 60000, preferences.getC2dmRegistrationNextAttemptTime());
        send(c2dm("REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertNear(now + 120000, preferences.getC2dmRegistrationNextAttemptTime());
        send(c2dm("REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        assertNear(now + 7L * 24 * 60 * 60 * 1000, preferences.getC2dmRegistrationNextAttemptTime());

        // a remote call before that time asks for no registration
        shadowOf(mApp).clearStartedServices();
        TestApp.register("ann@example.com", "ann");
        assertNull(shadowOf(mApp).getNextStartedService());
        // Three failures are counted, and the blocked attempt added none.
        assertEquals(3, preferences.getC2dmRegistrationFailedAttempts());
    }

    @Test
    public void aChatOrANudgeGetsItsOwnNotificationAndAFinishedGameNone() throws Exception
    {
        WFUser ann = TestApp.register("ann@example.com", "ann");
        long game = ben("/games?opponent_id=" + ann.getUserId(), "<game><game_data></game_data></game>");
        ben("/moves", "<move><game-id>" + game + "</game-id><move-index>0</move-index><text>hi</text></move>");
        push();

        ben("/chat_messages", "<chat-message><game-id>" + game + "</game-id><message>good luck</message></chat-message>");
        // The chat notification text is txt_they_just_said, formatted with the sender's short name
        // and the message.
        assertEquals(mApp.getString(R.string.txt_they_just_said, "Ben L.", "good luck"), shadowOf(push().get(0)).getContentText().toString());

        ben("/games/" + game + "/nudge", "");
        // A nudge gets its own notification, titled txt_nudge_notification_title.
        assertEquals(mApp.getString(R.string.txt_nudge_notification_title), shadowOf(push().get(0)).getContentTitle().toString());

        // a resignation ends the game: the app posts nothing for finished games
        ben("/moves", "<move><game-id>" + game + "</game-id><move-index>1</move-index><from-x>99</from-x></move>");
        assertTrue(push().isEmpty());
    }

    @Test
    public void leavingTheAppSchedulesTheSyncAlarmTheSettingAsks() throws Exception
    {
        TestApp.register("ann@example.com", "ann");
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ActivityController<GameshowGameListActivity> list = Robolectric.buildActivity(GameshowGameListActivity.class).setup();

        // with push: a daily check that a push did not go missing
        list.pause();
        // interval is the repeat period of the alarm that was set when the list paused.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // without push: the user's interval, and no alarm for "never"
        WFAppConfig.saveExperimentVariants(Collections.singletonMap("enable_c2dm", 1));
        // 900000 ms is 15 minutes. Resuming and pausing again reschedules the alarm with it.
        WFFramework.getUserCenter().getUserPreferences().setBackgroundNotificationInterval(900000);
        list.resume().pause();
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(900000, alarm.interval);
        shadowOf(mApp).clearStartedServices();
        // Fires the alarm's PendingIntent as the system would. The service it starts must carry
        // poll type Background.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Background", shadowOf(mApp).getNextStartedService().getStringExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE));

        WFFramework.getUserCenter().getUserPreferences().setBackgroundNotificationInterval(-1);
        list.resume().pause();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /**
     * Broadcasts and then idles the main looper, so the receiver has run by the time send returns.
     */
    private void send(Intent broadcast)
    {
        mApp.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
    }

    private Intent c2dm(String action)
    {
        // C2DM actions share this prefix and carry the app's package as their category, as C2DM
        // intents do.
        return new Intent("com.google.android.c2dm.intent." + action).addCategory(mApp.getPackageName());
    }

    /** A push message: the receiver starts the sync service, which syncs; gives the notifications then showing. */
    private List<Notification> push() throws InterruptedException
    {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears what is showing and notes LastSync first. The returned list then holds only what
        // this sync posted, and the wait below can see the sync finish.
        notifications.cancelAll();
        long lastSync = Toybox.getConfigManager().getLong("LastSync", 0);
        shadowOf(mApp).clearStartedServices();
        send(c2dm("RECEIVE"));
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(WFSyncService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the started intent and given one start command by hand.
        Robolectric.buildService(WFSyncService.class, service).create().startCommand(0, 1);
        // Waits up to 10 seconds, 20 ms apart, for LastSync to change. The extra idle after the
        // loop lets notifications posted on the main looper arrive.
        for (long end = System.currentTimeMillis() + 10000; Toybox.getConfigManager().getLong("LastSync", 0) == lastSync
                && System.currentTimeMillis() < end; Thread.sleep(20))
        {
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications).getAllNotifications();
    }

    /** A call to the stand-in as Ben, one of its own players; gives the id in the answer. */
    private static long ben(String path, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        // Every call authenticates as the same server player with Basic auth.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ben.local@localhost:x".getBytes(StandardCharsets.UTF_8)));
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Takes the digits of the first <id> element, with (?s) letting .* span lines. An
            // answer with no <id> gives 0.
            return answer.contains("<id>") ? Long.parseLong(answer.replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1")) : 0;
        }
    }

    private static void assertNear(long expected, long actual)
    {
        // Allows 5 seconds either way, covering the time between taking now and handling the
        // broadcasts.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 5000);
    }
}
