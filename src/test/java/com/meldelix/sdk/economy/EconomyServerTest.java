/*
 * Runs the economy over HTTP against the economy API of StandInServer. setUp starts the server,
 * points the shared manager's API override at it and clears stored data. It then blocks until
 * startupForGwfUsers reports, so each test begins from a finished startup for player 77. Tests
 * read what startup stored, or commit transactions and wait on the listener's mTransactionEnded
 * latch before checking failures, balances and kept records. tearDown stops the server after each
 * test.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.stubs.server.StandInServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Startup and transactions against the economy API of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyServerTest {
    private final RecordingEconomyListener mListener = new RecordingEconomyListener();
    private EconomyManager mManager;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed to start, and the base URL it returns is used with its host written as
        // localhost.
        String base = StandInServer.start(0).replace("127.0.0.1", "localhost");
        mManager = EconomyManager.getSharedManager();
        mManager.initialize(RuntimeEnvironment.getApplication(), mListener, EconomyManager.FeatureMode.FULL_ECONOMY,
                "1.0", 1, 1, EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, "receipt-secret");
        mManager.setUseTestEnvironment(EconomyManager.TestEnvironment.SMOKE);
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl(base + "/economy/");
        mManager.clearAllData();

        // A one-element array lets the anonymous listener record an error that the test thread
        // then reads.
        final String[] error = new String[1];
        final CountDownLatch started = new CountDownLatch(1);
        mManager.startupForGwfUsers(77, "session-token", new StartupListener() {
            @Override
            public void onCacheAvailable() {
            }

            @Override
            public void onStartupSuccess(List<PlayerMessage> messages) {
                started.countDown();
            }

            @Override
            public void onStartupError(EconomyErrorCode code, String errorMessage, boolean retryable) {
                error[0] = code + " " + errorMessage;
                started.countDown();
            }
        });
        // Both callbacks release the latch, so the null check that follows is what tells success
        // from error.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertNull(error[0]);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void startupStoresTheServersCatalogBalanceAndGoods() {
        assertTrue(mManager.hasStarted());
        // These are the values the server hands out at startup: 100 coins, a price of 10 coins for
        // extra_time, one Prize good and zid "77" for player 77.
        assertEquals(100, mManager.getVirtualBalance("coin"));
        assertEquals(10, (int) mManager.getCatalog().getItemByCode("com.meldelix.gswf.powerups.extra_time").getVirtualPrice("coin").getPriceAsDouble());
        assertEquals(1, mManager.getGoods("Prize").size());
        assertEquals("77", mManager.getZid());
    }

    @Test
    public void transactionTheServerRejectsIsFailedAndDropped() throws Exception {
        // a local balance the server does not share
        LocalStorage.getInstance().setBalances(Collections.singletonMap("coin", 500L));
        // Reducing by 300 passes the local check against 500 but not the server's balance of 100.
        // The server refuses it, the listener reports ServerRejectedRequest, and the record is
        // dropped.
        EconomyTransaction transaction = mManager.beginTransaction("test", null);
        transaction.reduceVirtualCurrency("coin", 300);
        transaction.commitTransaction();

        assertTrue(mListener.mTransactionEnded.await(10, TimeUnit.SECONDS));
        assertEquals("[ServerRejectedRequest]", mListener.mFailures.toString());
        assertNull(LocalStorage.getInstance().getTransactionRecord(transaction.getTransactionIdentifier()));

        // the rejected transaction does not hold up the next one
        EconomyTransaction next = mManager.beginTransaction("test", null);
        next.grantVirtualCurrency("coin", 5);
        next.commitTransaction();
        TransactionRecord record = LocalStorage.getInstance().getTransactionRecord(next.getTransactionIdentifier());
        // Retries up to 100 times, 100 ms apart, about 10 seconds in all. It stops early once the
        // record is FINISHED or gone, and a gone record fails below because null is not FINISHED.
        for (int i = 0; i < 100 && record != null && record.getStatus() != TransactionRecord.Status.FINISHED; i++) {
            // later sends, as the game makes them
            EconomyTransaction.sendTransactionsToServer();
            Thread.sleep(100);
            record = LocalStorage.getInstance().getTransactionRecord(next.getTransactionIdentifier());
        }
        assertEquals(TransactionRecord.Status.FINISHED, record == null ? null : record.getStatus());
    }

    @Test
    public void virtualPurchaseKeepsItsDebitAndGrantAfterTheServersAnswer() throws Exception {
        // On this server the trophy costs 5 coins. After the server's answer, 100 - 5 = 95 must
        // still hold, along with one prize_trophy.
        Item trophy = mManager.getCatalog().getItemByCode("com.meldelix.gswf.gifts.trophy");
        mManager.purchaseVirtual(trophy, "coin", 1, null);

        assertTrue(mListener.mTransactionEnded.await(10, TimeUnit.SECONDS));
        assertEquals("[]", mListener.mFailures.toString());
        assertEquals(95, mManager.getVirtualBalance("coin"));
        assertEquals(1, mManager.getQuantityInInventory("prize_trophy"));
    }
}
