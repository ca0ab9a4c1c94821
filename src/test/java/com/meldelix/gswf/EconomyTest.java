/*
 * Tests that logging in starts the economy, and that the game list's currency bar shows the
 * starting balance of 100. GameshowBindings purchases must lower the coins and add goods to the
 * inventory. A second user who logs in after a logout starts again from 100, and the bindings list
 * coin packs and misc items with their prices. logIn and idle poll the main looper because the
 * economy answers outside the test thread.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.meldelix.gswf.jni.GameshowBindings;
import com.meldelix.gswf.jni.GameshowItem;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The economy starts at log in; the game list's currency bar and the game's bindings use it. */
@RunWith(RobolectricTestRunner.class)
public class EconomyTest
{
    @Before
    public void startServer()
    {
        TestApp.startServer();
    }

    /** Registers; logging in starts the economy, which is given 10 seconds to answer. */
    static void logIn()
    {
        TestApp.register("ann@example.com", "ann");
        // Polls for at most 10 s and returns without failing when the deadline passes, so callers
        // assert hasStarted themselves; EconomyServerErrorTest relies on that.
        long end = System.currentTimeMillis() + 10000;
        while (!EconomyManager.getSharedManager().hasStarted() && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            // Yielding lets other threads run between idles of the main looper.
            Thread.yield();
        }
    }

    private static void idle()
    {
        // Runs the looper for a fixed second rather than until a condition, so a purchase must be
        // settled within that second for the asserts that follow.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void gameListShowsTheBalanceAndABindingsPurchaseSpendsIt()
    {
        logIn();
        assertTrue(EconomyManager.getSharedManager().hasStarted());
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("100", ((TextView) list.findViewById(R.id.currency_bar_text)).getText().toString());

        GameshowBindings.purchasePrize("com.meldelix.gswf.gifts.trophy");
        idle();

        // 100 less 5 for the trophy gives 95, and the power-up below takes 10 more, for 85.
        assertEquals(95, GameshowBindings.getUserCoins());
        assertTrue(GameshowBindings.isGoodInInventory("prize_trophy"));

        GameshowBindings.purchasePowerUp("extra_time");
        idle();

        assertEquals(85, GameshowBindings.getUserCoins());
        // The server's own account record for this zid must agree with the local balance, checked
        // on its raw text.
        assertTrue(TestApp.economyAccount(EconomyManager.getSharedManager().getZid()).contains("\"balance\":[85]"));

        // the next user on this app starts the economy for himself
        TestApp.<Void>await(callback -> WFFramework.getUserCenter().logout(callback));
        // The second user's bar must show 100 again, not the first user's 85, so the economy is
        // expected to follow the user change.
        TestApp.register("frank@example.com", "frank");
        TestApp.until(EconomyManager.getSharedManager()::hasStarted);
        list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("100", ((TextView) list.findViewById(R.id.currency_bar_text)).getText().toString());
    }

    @Test
    public void theBindingsListCoinPacksAndMiscItemsWithTheirPrices()
    {
        logIn();
        // loadCoinPackItems is called twice, and both calls must give the same first pack.
        assertEquals("100 Coins", GameshowBindings.loadCoinPackItems()[0].getCoins());
        assertEquals("$0.99", GameshowBindings.loadCoinPackItems()[0].getPrice());
        GameshowItem[] misc = GameshowBindings.loadMiscItems();
        // Exactly three misc items are expected, the first of which costs nothing.
        assertEquals(3, misc.length);
        assertEquals("com.meldelix.gswf.data.proto_global", misc[0].getCode());
        assertEquals(0, misc[0].getCost());
    }
}
