/*
 * Checks when ads appear, driven by the refused licence check and the server's grace period.
 * openGame opens the first-launch tutorial game, whose screen records a refusal; gracePeriod
 * stores a PTTL value on StandInServer and fetches config through the app so the app holds it.
 * Tests then ask for ads as the engine does, through WFBindings.showAd, and inspect started
 * intents and ad containers. Timing matters: sleeps ensure the period, measured from the first
 * refusal, has or has not passed when ads are asked for.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;
import com.meldelix.gswf.ui.game.GameshowGameActivity;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.gswf.ui.launch.GameshowMainActivity;
import com.meldelix.stubs.server.StandInServer;
import com.meldelix.toybox.ads.DefaultAdManager;
import com.meldelix.toybox.ads.mopub.MoPubAdConfig;
import com.meldelix.toybox.ads.ui.AdActivity;
import com.meldelix.toybox.ads.ui.BurstlyAdView;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.jni.WFBindings;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Ads and licence check: the licence stand-in refuses every check; the app records the
 * first refusal and, once the grace period (server config "PTTL") is over, shows ads and reports
 * the copy once.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndLicenceTest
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

    /** The server's grace period, fetched through the app's own config call. */
    private static void gracePeriod(long millis)
    {
        StandInServer.putConfig("PTTL", String.valueOf(millis));
        // Blocks until the app's config fetch completes, so the new period is in use before the
        // test goes on.
        TestApp.<java.util.Map<String, Object>>await(callback -> WFFramework.getUtilityCenter().fetchConfig(callback));
    }

    private static ViewGroup openGameListAds()
    {
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        // Runs the main looper one second ahead so delayed ad loading has happened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (ViewGroup) list.findViewById(R.id.ad_container);
    }

    /** Opens the tutorial game of a first launch; its screen's check is refused. */
    private static Activity openGame()
    {
        Activity main = Robolectric.buildActivity(GameshowMainActivity.class).setup().get();
        Intent game = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(GameshowGameActivity.class, game).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The full-screen ad the screen started, if any (the tutorial also starts the login). */
    private static Intent startedAd(Activity screen)
    {
        Intent started;
        // Skips other started intents, such as the tutorial's login, until the ad activity or the
        // end; null means no ad started.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null
                && !BurstlyFullscreenActivity.class.getName().equals(started.getComponent().getClassName()))
        {
        }
        return started;
    }

    @Test
    public void pastTheGracePeriodTheGameListShowsABannerAndTheGameAnInterstitialWithContinue() throws Exception
    {
        Activity screen = openGame();
        // A period of 0 ends at once; the 2 ms sleep makes the current time strictly past the
        // first refusal.
        gracePeriod(0);
        Thread.sleep(2);

        assertTrue(WFBindings.showAd(true));    // as the engine asks
        ShadowLooper.idleMainLooper();
        Intent shown = startedAd(screen);
        Activity ad = Robolectric.buildActivity(BurstlyFullscreenActivity.class, shown).setup().get();
        // The interstitial has content before Continue is pressed.
        assertTrue(((ViewGroup) ad.findViewById(R.id.interstitial_ad_container)).getChildCount() > 0);
        ad.findViewById(R.id.btn_continue).performClick();
        assertTrue(ad.isFinishing());

        TestApp.register("ann@example.com", "ann");
        ViewGroup banner = openGameListAds();
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof BurstlyAdView);
    }

    /** Interstitials of the other provider show in the toybox's own ad screen, which offers Continue once the ad has had its time. */
    @Test
    public void aMoPubInterstitialShowsInTheAdScreenWithContinue()
    {
        Activity screen = openGame();
        // Asked for directly from the ad manager rather than through WFBindings.showAd.
        DefaultAdManager.getInstance().displayInterstitial(screen, new MoPubAdConfig("unit", "greystripe"), null);
        Intent shown;
        while ((shown = shadowOf(screen).getNextStartedActivity()) != null
                && !AdActivity.class.getName().equals(shown.getComponent().getClassName()))
        {
        }
        Activity ad = Robolectric.buildActivity(AdActivity.class, shown).setup().get();
        // Advances the looper five seconds so the ad's time passes and Continue becomes visible.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        View next = ad.findViewById(R.id.btn_continue);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void withinTheGracePeriodNoAdShowsAndNothingIsReported() throws Exception
    {
        Activity screen = openGame();
        // An hour of grace keeps ads off and the user unreported.
        gracePeriod(60 * 60 * 1000);

        assertFalse(WFBindings.showAd(true));
        ShadowLooper.idleMainLooper();
        assertNull(startedAd(screen));
        TestApp.register("ann@example.com", "ann");
        assertEquals(0, openGameListAds().getChildCount());
        assertFalse(WFFramework.getUserCenter().getUserPreferences().wasUserReportedAsPirate());

        gracePeriod(-1);    // a negative period never ends
        Thread.sleep(2);
        assertFalse(WFApplication.shouldShowAds());
    }

    @Test
    public void laterRefusalsKeepTheFirstTimeAndTheCopyIsReportedOnce() throws Exception
    {
        openGame();
        // Taken after the first refusal, so the app's stored first time is no later. Example:
        // refusal at T, this at T+5, second refusal at T+1005, fetch at T+1010 gives a period of
        // 1004; from T, 1010 ms have passed, so ads show, while from the second refusal only about
        // 5 ms have passed.
        long firstCheckedBy = System.currentTimeMillis();
        Thread.sleep(1000);
        openGame();     // a second refusal, a second later (far more than the config fetch below takes)
        gracePeriod(System.currentTimeMillis() - firstCheckedBy - 1);
        int fetches = StandInServer.getCount("config");

        // The first call also reports the copy; the repeat must not report again.
        assertTrue(WFApplication.shouldShowAds());
        assertTrue(WFFramework.getUserCenter().getUserPreferences().wasUserReportedAsPirate());
        assertTrue(WFApplication.shouldShowAds());
        // Gives the report's background work time to finish before the fetch count is read.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(fetches + 1, StandInServer.getCount("config"));    // the report's config fetch, once
    }
}
