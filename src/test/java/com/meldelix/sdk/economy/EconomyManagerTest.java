/*
 * Tests EconomyManager's local rules on data shaped like the economy server's replies. setUp
 * initialises the shared manager with a receipt secret and points the API at localhost port 1,
 * clears all data, and starts storage. It then writes one currency, one durable good and a
 * one-item catalog. Storage is started again, so each test works on what a restart reads back.
 * startStorage blocks until startup reports success or error, and setPlayer writes a balance for
 * the single currency.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.util.EconomyConfiguration;

import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The economy's local rules, on data in the shapes the economy server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyManagerTest {
    /**
     * One category, gifts, and one item, trophy. The trophy costs 10 of the first currency and
     * grants one prize_trophy.
     */
    private static final String CATALOG = "{\"categories\":[{\"category_code\":\"gifts\",\"name\":\"Gifts\",\"description\":\"\"}],"
            + "\"items\":[{\"processor_sku\":\"trophy\",\"original_processor_sku\":\"trophy\",\"item_code\":\"trophy\",\"name\":\"Trophy\","
            + "\"category_code\":\"gifts\",\"virtual_purchase_available\":true,\"virtual_prices\":[10],\"good_adjustments\":[{\"prize_trophy\":1}]}]}";

    /**
     * Collects the manager's failure reports. Tests check its mFailures list.
     */
    private final RecordingEconomyListener mListener = new RecordingEconomyListener();
    private EconomyManager mManager;

    @Before
    public void setUp() throws Exception {
        // The shared manager survives between tests; clearAllData below is what resets it.
        mManager = EconomyManager.getSharedManager();
        mManager.initialize(RuntimeEnvironment.getApplication(), mListener, EconomyManager.FeatureMode.FULL_ECONOMY,
                "1.0", 1, 1, EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, "receipt-secret");
        // counts go to the economy server (a no-op over HTTP), which is nowhere: nothing leaves the machine
        mManager.setUseTestEnvironment(EconomyManager.TestEnvironment.SMOKE);
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://localhost:1/");
        mManager.clearAllData();
        startStorage();

        LocalStorage storage = LocalStorage.getInstance();
        storage.setCurrencyConfig(new JSONObject("{\"codes\":[\"coin\"],\"singular_names\":[\"Coin\"],\"plural_names\":[\"Coins\"],"
                + "\"number_of_virtual_currencies\":1}"));
        storage.updateGoods(new JSONObject("{\"goods\":[{\"good_code\":\"prize_trophy\",\"name\":\"Trophy\",\"durable\":true,\"good_type\":\"Prize\"}]}"));
        storage.updateCatalog(new JSONObject(CATALOG));
        // the tests work on what the next start reads back from the databases
        startStorage();
    }

    private void startStorage() throws Exception {
        // Both success and error release the latch, so a passing wait proves only that startup
        // ended, not that it succeeded.
        final CountDownLatch loaded = new CountDownLatch(1);
        LocalStorage.getInstance().startup(new GenericRequestListener() {
            @Override
            public void onSuccess() {
                loaded.countDown();
            }

            @Override
            public void onError(EconomyErrorCode error, String errorDescription) {
                loaded.countDown();
            }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
    }

    private void setPlayer(long coins) throws Exception {
        // The balance array is indexed by currency position; "coin" is the only currency, at index
        // 0.
        LocalStorage.getInstance().setPlayerData(new JSONObject("{\"balance\":[" + coins + "],\"inventory\":{},\"zid\":\"77\"}"));
    }

    @Test
    public void virtualPurchaseDebitsThePriceAndGrantsTheGood() throws Exception {
        setPlayer(15);
        Item trophy = mManager.getCatalog().getItemByCode("trophy");

        String id = mManager.purchaseVirtual(trophy, "coin", 1, null);

        // 15 coins minus the price of 10 leaves 5.
        assertEquals(5, mManager.getVirtualBalance("coin"));
        assertEquals(1, mManager.getQuantityInInventory("prize_trophy"));
        assertEquals(1, mManager.getGoods("Prize").size());
        assertTrue(mListener.mFailures.isEmpty());
        // kept for the server
        assertNotNull(LocalStorage.getInstance().getTransactionRecord(id));
    }

    @Test
    public void aGoodNotYetOwnedIsStillOwnedAfterARestart() throws Exception {
        setPlayer(15);
        mManager.purchaseVirtual(mManager.getCatalog().getItemByCode("trophy"), "coin", 1, null);

        // Restarting storage reloads from the databases, where the new good must have been saved.
        startStorage();

        assertEquals(1, mManager.getQuantityInInventory("prize_trophy"));
    }

    /** Items without tags, a code or adjustments, as a catalog or a store sku makes them, still answer the model's questions. */
    @Test
    public void itemsWithoutTagsCodeOrAdjustmentsAnswerInsteadOfThrowing() throws Exception {
        Item trophy = mManager.getCatalog().getItemByCode("trophy");
        // An item built from a store sku and prices, with no code, tags or adjustments.
        Item bySku = new Item("coins_100", new Price(0.99, "USD", true), new Price(0.99, "USD", true));

        assertFalse(trophy.hasTag("sale"));
        assertFalse(bySku.hasTag("sale"));
        assertTrue(bySku.getGoodAdjustments().isEmpty());
        assertTrue(bySku.getCurrencyAdjustments().isEmpty());
        // With no adjustments, the amount for any currency is 0.
        assertEquals(0, bySku.getAdjustmentAmount("coin"));
        assertFalse(bySku.equals(trophy));
        assertFalse(trophy.equals(bySku));
        // Comparing the catalog item with the sku-only item must return 1.
        assertEquals(1, trophy.compareTo(bySku));
        assertEquals("PURCHASABLE", bySku.toJsonObject().getString("stereotype"));
    }

    @Test
    public void clearedDataLeavesNoGoodsForTheNextStart() throws Exception {
        // Two trophies are stored before clearing, so a remaining 0 shows that the clear reached
        // the databases.
        LocalStorage.getInstance().setPlayerData(new JSONObject("{\"balance\":[15],\"inventory\":{\"prize_trophy\":2},\"zid\":\"77\"}"));

        mManager.clearAllData();
        startStorage();

        assertEquals(0, mManager.getQuantityInInventory("prize_trophy"));
    }

    @Test
    public void anUpdateWithoutCategoriesKeepsEachItemOnceInItsCategory() throws Exception {
        JSONObject itemsOnly = new JSONObject(CATALOG);
        // An update with items but no categories must not add the trophy to gifts a second time.
        itemsOnly.remove("categories");

        LocalStorage.getInstance().updateCatalog(itemsOnly);

        assertEquals(1, mManager.getCatalog().getCategoryByCode("gifts").getItems().size());
    }

    @Test
    public void unaffordableVirtualPurchaseIsRefused() throws Exception {
        setPlayer(5);
        Item trophy = mManager.getCatalog().getItemByCode("trophy");

        // 5 coins cannot cover a price of 10.
        String id = mManager.purchaseVirtual(trophy, "coin", 1, null);

        assertEquals(5, mManager.getVirtualBalance("coin"));
        assertEquals(0, mManager.getQuantityInInventory("prize_trophy"));
        assertEquals("[InsufficientCurrency]", mListener.mFailures.toString());
        // A refused purchase leaves no transaction record for its id.
        assertNull(LocalStorage.getInstance().getTransactionRecord(id));
    }

    @Test
    public void virtualTransactionIsSentWithTheHmacOfItsReceipt() throws Exception {
        setPlayer(15);
        // With logging on, HttpRemoteService logs each payload. The loop keeps the last logged
        // payload.
        Log.init(RuntimeEnvironment.getApplication(), true);
        mManager.enableLogging();

        EconomyTransaction transaction = mManager.beginTransaction("BonusRound", null);
        transaction.grantVirtualCurrency("coin", 5);
        transaction.commitTransaction();

        JSONObject sent = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpRemoteService")) {
            if (item.msg.startsWith("Payload: {")) {
                sent = new JSONObject(item.msg.substring("Payload: ".length()));
            }
        }
        // id---occurred---currency adjustments---good adjustments, keyed with the configured secret
        String receipt = transaction.getTransactionIdentifier() + "---" + sent.getString("occurred_at") + "---5---";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("receipt-secret".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, which must match the sent receipt.
        for (byte b : mac.doFinal(receipt.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), sent.getString("virtual_transaction_receipt"));
    }

    @Test
    public void messageDatesWithOffsetsAreReadAsTheirInstantAndWrittenInUtc() throws Exception {
        // 14:30:00.250 at +02:00 and 07:30:00 at -0500 are both 12:30 UTC, so a is only 250 ms
        // later than b. The offsets are written with and without a colon.
        LocalStorage.getInstance().updatePlayerMessages(new JSONObject("{\"player_messages\":{"
                + "\"a\":{\"date\":\"2013-05-01T14:30:00.250+02:00\",\"type\":\"global_grant\",\"title\":\"\",\"message\":\"\","
                + "\"currency_adjustments\":[5],\"good_adjustments\":[]},"
                + "\"b\":{\"date\":\"2013-05-01T07:30:00-0500\",\"type\":\"global_grant\",\"title\":\"\",\"message\":\"\","
                + "\"currency_adjustments\":[5],\"good_adjustments\":[]}}}"));
        PlayerMessage a = LocalStorage.getInstance().getInMemoryCache().getPlayerMessage("a");
        PlayerMessage b = LocalStorage.getInstance().getInMemoryCache().getPlayerMessage("b");

        assertEquals(1367411400250L, a.getDate().getTime());
        assertEquals(1367411400000L, b.getDate().getTime());
        // Written back, the date is expressed in UTC with a Z suffix.
        assertEquals("2013-05-01T12:30:00Z", b.toJsonObject().getString("date"));
        // Reading the written JSON must give back the same instant.
        assertEquals(b.getDate(), PlayerMessage.fromJsonObject(b.toJsonObject()).getDate());
    }
}
