/*
 * Checks that when the economy API URL in the app's manifest metadata points at an address
 * answering every call with an error, logging in leaves the economy unstarted. In that case the
 * game list keeps its loading-economy dialog open, and the bindings report zero coins. The
 * metadata is changed before the server starts and before EconomyTest.logIn runs, which waits its
 * full ten seconds here because hasStarted stays false.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.meldelix.gswf.jni.GameshowBindings;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.sdk.economy.EconomyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An economy server that answers with errors never starts the economy (its own process: the economy is a process singleton). */
@RunWith(RobolectricTestRunner.class)
public class EconomyServerErrorTest
{
    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void anEconomyServerErrorLeavesTheGameListWaitingForTheEconomy()
    {
        // the economy setting points at an address where the server answers every call with an error
        Context app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo edits the package info Robolectric holds for the app, so
        // later reads of this metadata key see the error address.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString(EconomyManager.META_DATA_API_URL, "http://localhost:8421/no-economy/");
        TestApp.startServer();
        EconomyTest.logIn();

        assertFalse(EconomyManager.getSharedManager().hasStarted());
        FragmentActivity list = Robolectric.buildActivity(GameshowGameListActivity.class).setup().get();
        // The loading-economy dialog is a fragment tagged "dialog" plus the id's dialogOrdinal,
        // and it is found only after the looper has run the fragment transaction.
        ShadowLooper.idleMainLooper();
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag(
                "dialog" + GameshowConstants.GameshowDialogId.GameshowGameFragment_LoadingEconomy.dialogOrdinal()));
        // With no economy started, the bindings report a balance of zero.
        assertEquals(0, GameshowBindings.getUserCoins());
    }
}
