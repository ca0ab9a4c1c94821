/*
 * Drives the settings and options screens under Robolectric, with the server started before each
 * test and stopped after it. One path goes from the game list's settings button to the four
 * settings rows, then builds OptionsMenuActivity from the Options row's intent. The tests change
 * preferences through its PreferenceScreen and read them back from WFUserPreferences and the
 * Toybox config. options builds a fresh options activity each time, and click finds a preference's
 * position in the root adapter and fires onItemClick as a tap would. gameOverVibrates ends another
 * game while the game screen is open and reads the shadow vibrator.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldelix.FreshProcess;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFGameCenterObserver;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.ui.common.HelpActivity;
import com.meldelix.wfframework.ui.common.SeekBarPreference;
import com.meldelix.wfframework.ui.settings.OptionsMenuActivity;
import com.meldelix.wfframework.ui.settings.SettingsActivity;
import com.meldelix.wfframework.ui.settings.UserAccountSettingsActivity;
import com.meldelix.wfframework.ui.store.StoreActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game list's settings button leads to the settings rows; the options store what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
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
    public void settingsRowsLeadToTheirScreensAndOptionsAreStored()
    {
        TestApp.register("ann@example.com", "ann");
        // With a stored user the launcher starts the game list; that started intent is passed on
        // so the game list is built with the same extras.
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        Activity gameList = Robolectric.buildActivity(GameshowGameListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Under Robolectric the click only queues a started intent, and the next line builds
        // SettingsActivity from it.
        gameList.findViewById(R.id.currency_bar_settings_button).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(gameList).getNextStartedActivity()).setup().get();

        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settings_menu);
        // targets and titles are parallel arrays in row order: row i must show titles[i] and start
        // targets[i]. The child count check makes a missing or extra row fail before the loop.
        Class<?>[] targets = {StoreActivity.class, OptionsMenuActivity.class, UserAccountSettingsActivity.class, HelpActivity.class};
        String[] titles = {"Store", "Options", "Account", "Help"};
        assertEquals(targets.length, rows.getChildCount());
        Intent[] started = new Intent[targets.length];
        for (int i = 0; i < targets.length; i++)
        {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString());
            rows.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent from the queue, so each row's intent is
            // taken right after its click; started[1] is the Options row's intent and is reused
            // below.
            started[i] = shadowOf(settings).getNextStartedActivity();
            assertEquals(targets[i].getName(), started[i].getComponent().getClassName());
        }

        PreferenceScreen screen = options(started[1]);
        SeekBarPreference sound = (SeekBarPreference) screen.findPreference("SoundEffectsVolume");
        // getView(null, null) inflates the row so its SeekBar exists. Setting progress alone
        // stores nothing; onStopTrackingTouch is the step that writes 40 into the user
        // preferences.
        SeekBar slider = (SeekBar) sound.getView(null, null).findViewById(R.id.seekbar);
        slider.setProgress(40);
        sound.onStopTrackingTouch(slider);
        // getBoolean's default of true means the assertion below also fails if the tap stored
        // nothing at all.
        click(screen, "SoundsEnabled");

        WFUserPreferences preferences = WFFramework.getUserCenter().getUserPreferences();
        assertEquals(40, preferences.getSoundEffectsVolume());
        assertFalse(Toybox.getConfigManager().getBoolean(ToyboxConstants.CONFIG_KEY_ENABLE_SOUNDS, true));
        // These keys must be absent from the screen; the key is passed as the assertion message,
        // so a failure names the row.
        for (String unread : new String[] {"TutorialEnabled", "PerformanceOptimizationEnabled", "SuggestedFriendsEnabled"})
        {
            assertNull(unread, screen.findPreference(unread));
        }
        assertEquals("Unknown ringtone", screen.findPreference("NotificationRingtoneUri").getSummary().toString());
    }

    @Test
    public void intervalIsInstantWithPushAndOtherwiseChosenInPluralsAndStored()
    {
        TestApp.register("ann@example.com", "ann");
        // Without the enable_c2dm variant the interval row is disabled and reads Instantly; a null
        // intent builds the options activity with no extras.
        Preference interval = options(null).findPreference("BackgroundNotificationInterval");
        assertEquals("Instantly", interval.getSummary().toString());
        assertFalse(interval.isEnabled());

        // A new options screen is built after saving the variant because the row's summary and
        // enabled state come from building the screen, so the old screen would still say
        // Instantly.
        WFAppConfig.saveExperimentVariants(Collections.singletonMap("enable_c2dm", 1));
        PreferenceScreen screen = options(null);
        interval = screen.findPreference("BackgroundNotificationInterval");
        assertEquals("Every 5 minutes", interval.getSummary().toString());
        click(screen, "BackgroundNotificationInterval");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the choice list is the one whose summary then reads Every 1 hour. The idle
        // lets the choice reach the summary on the main looper before it is read.
        shadowOf(choices).clickOnItem(4);
        choices.dismiss();  // under Robolectric the list's own dismiss does not close the dialog
        ShadowLooper.idleMainLooper();
        assertEquals("Every 1 hour", interval.getSummary().toString());

        // the background sync reads the stored interval (its alarm: PushTest)
        assertEquals(3600000L, WFFramework.getUserCenter().getUserPreferences().getBackgroundNotificationInterval());
    }

    /** Vibration unticked (in the options a restart finds, or just now): the game-over prompt does not vibrate; ticked: it does. */
    @Test
    public void vibrationOptionDecidesWhetherTheGameOverPromptVibrates()
    {
        // a restart with Vibration unticked in the stored options; the game is opened again
        WFGame open = TestApp.openGame();
        // Vibration is stored as off before the restart, so the restarted app reads it from its
        // stored preferences. setCurrentGame runs after onCreate so it acts on the restarted app's
        // game center.
        WFFramework.getUserCenter().getUserPreferences().setVibrationEnabled(false);
        new FreshProcess().onSetupApplicationState();
        RuntimeEnvironment.getApplication().onCreate();
        TestApp.<WFGameManager>await(callback -> WFFramework.getGameCenter().setCurrentGame(open.getGameId(), callback));
        assertFalse(gameOverVibrates(open));

        PreferenceScreen screen = options(null);
        // Each click toggles the option, so the sequence off, on, off checks both directions
        // against the same open game.
        click(screen, "VibrationEnabled");
        assertTrue(gameOverVibrates(open));
        click(screen, "VibrationEnabled");
        assertFalse(gameOverVibrates(open));
    }

    /** Another game of the user's ends while the game screen is open; returns whether its prompt vibrates. */
    private static boolean gameOverVibrates(WFGame open)
    {
        // Every call makes a new game against the other user, so each check ends a different game;
        // the game screen is built again each time.
        WFGame ended = TestApp.await(callback -> WFFramework.getGameCenter().createGameAgainstUserName("bob", callback));
        TestApp.gameScreen();
        // One second of looper time lets a vibration from an earlier call stop first; otherwise a
        // false check after a true one could still see it vibrating.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);  // an earlier vibration ends
        // The refresh names both games in its first set and maps only the new game to
        // TheyResigned; every other set is the same empty set.
        Set<Long> none = Collections.emptySet();
        ((WFGameCenterObserver) GameshowFragmentManager.getInstance().getGameFragment()).onRefresh(
                new HashSet<Long>(Arrays.asList(open.getGameId(), ended.getGameId())), none, none, none,
                Collections.singletonMap(ended.getGameId(), WFGameOverReason.TheyResigned), none, false);
        // The idle lets the prompt show and any vibration start before the shadow vibrator is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static PreferenceScreen options(Intent intent)
    {
        Activity options = Robolectric.buildActivity(OptionsMenuActivity.class, intent).setup().get();
        // The screen is taken from the fragment added under this tag; since every call builds a
        // new activity, it shows the preferences as currently stored.
        return ((PreferenceFragment) options.getFragmentManager().findFragmentByTag("options_menu_fragment")).getPreferenceScreen();
    }

    /** A tap on a row of the options list. */
    private static void click(PreferenceScreen screen, String key)
    {
        // Rows are matched by identity with the preference found by key, so a key not on the
        // screen matches no row and fails with the key as message.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
        {
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key))
            {
                screen.onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError(key);
    }
}
