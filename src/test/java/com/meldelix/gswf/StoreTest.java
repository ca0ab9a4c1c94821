/*
 * Opens the coin store the way a deep link does and tests it against the server and a bound
 * billing service. openStore binds the billing intent to MarketBillingService, registers a user,
 * opens the game list from a gswf link asking for the store and builds the store from the intent
 * it starts. tap clicks a list row and, for coin products, confirms the unlock dialog. idle gives
 * server answers a second to arrive, and bank and dialog read the coin balance and a dialog
 * fragment's view. Every test starts with 100 coins in the bank.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.meldelix.gswf.ui.gamelist.GameshowGameListActivity;
import com.meldelix.toybox.payments.GooglePlayStorePurchaseSecurity;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants.DialogId;
import com.meldelix.wfframework.ui.store.StoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The coin store, opened from the game list, against the server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    /**
     * Set in openStore before each test and read by every helper.
     */
    private Activity mStore;

    @Before
    public void openStore()
    {
        TestApp.startServer();
        // the system binds the app's billing service to the billing host (the stand-in)
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        // The binding is registered before any activity is built, so any bind with this intent
        // during setup receives the billing service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", MarketBillingService.class.getName()),
                Robolectric.buildService(MarketBillingService.class).create().get().onBind(bind));
        TestApp.register("ann@example.com", "ann");
        // The link makes the game list start the store by itself; the class check fails setup if
        // it leads anywhere else.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gswf://open?launchAction=showStore"));
        Activity list = Robolectric.buildActivity(GameshowGameListActivity.class, link).setup().get();
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        mStore = Robolectric.buildActivity(StoreActivity.class, store).setup().get();
        idle();
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    private static void idle()
    {
        // This idles for a whole second rather than until a condition, because server round trips
        // finish off the main thread; yield lets them run between idles.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }

    private String bank()
    {
        return ((TextView) mStore.findViewById(R.id.store_fragment_bank_coin_value_textview)).getText().toString();
    }

    private View dialog(DialogId id)
    {
        // Dialog fragments are tagged "dialog" plus the id's ordinal, and null means that dialog
        // is not showing.
        Fragment dialog = ((FragmentActivity) mStore).getSupportFragmentManager().findFragmentByTag("dialog" + id.dialogOrdinal());
        return dialog == null ? null : dialog.getView();
    }

    /** Taps a row of a store list and, for a coin product, the unlock dialog's OK. */
    private void tap(int list, int row)
    {
        ListView view = (ListView) mStore.findViewById(list);
        // A row view is built for the click, and the id comes from the adapter, so the listener
        // sees what a real tap would give it.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, view.getItemIdAtPosition(row));
        // Only coin products ask for a confirmation, so only that list presses the OK button of
        // the latest dialog.
        if (list == R.id.store_fragment_coinproducts_storeview)
        {
            ShadowDialog.getLatestDialog().findViewById(R.id.store_unlock_coinproduct_dialog_ok_button).performClick();
        }
        idle();
    }

    @Test
    public void storeShowsPacksProductsAndPackagesAndUnlockDebitsTheBank()
    {
        // After setup the store shows 2 coin packs, 1 package priced 1.99 and 3 coin products.
        assertEquals("100", bank());
        assertEquals(2, ((ListView) mStore.findViewById(R.id.store_fragment_coinpacks_storeview)).getCount());
        assertEquals(1, ((ListView) mStore.findViewById(R.id.store_fragment_coinproductpackages_storeview)).getCount());
        assertEquals(3, ((ListView) mStore.findViewById(R.id.store_fragment_coinproducts_storeview)).getCount());
        ListView packages = (ListView) mStore.findViewById(R.id.store_fragment_coinproductpackages_storeview);
        View row = packages.getAdapter().getView(0, null, packages);
        assertEquals("1.99", ((TextView) row.findViewById(R.id.store_product_view_product_price_textview)).getText().toString());

        tap(R.id.store_fragment_coinproducts_storeview, 0);

        // Product 0 costs 10 coins: 100 - 10 = 90, and the unlock adds one inventory item.
        assertEquals("90", bank());
        assertEquals(1, WFFramework.getInventoryCenter().getInventoryItems().size());
    }

    @Test
    public void tooFewCoinsIsRefused()
    {
        // the dearest product (20) five times empties the bank of 100
        for (int i = 0; i < 5; i++)
        {
            // At 20 coins a tap the bank goes 100, 80, 60, 40, 20, 0.
            tap(R.id.store_fragment_coinproducts_storeview, 1);
        }
        assertEquals("0", bank());

        // A sixth tap at 0 coins shows the not-enough-coins dialog and leaves the bank at 0.
        tap(R.id.store_fragment_coinproducts_storeview, 1);

        assertNotNull(dialog(DialogId.StoreFragment_NotEnoughCoins));
        assertEquals("0", bank());
    }

    @Test
    public void realMoneyPurchaseIsAnsweredUnpaid()
    {
        tap(R.id.store_fragment_coinpacks_storeview, 0);
        // The pack's purchase prompt has to be confirmed with its positive button before the
        // billing request goes out.
        dialog(DialogId.StoreFragment_PurchaseRequested).findViewById(R.id.AlertDialogFragment_positiveButton).performClick();
        idle();

        // The billing service answers without payment: the error dialog shows, the purchasing
        // dialog is gone and the bank stays at 100.
        assertNotNull(dialog(DialogId.StoreFragment_CoinPackPurchaseError));
        assertNull(dialog(DialogId.StoreFragment_PurchasingCoins));
        assertEquals("100", bank());
    }

    @Test
    public void aPurchaseTheTestCallsPaidIsNotVerifiedByTheServer()
    {
        // signed data as the store sends it for a paid order; the app's verifier asks the server (mtx_transactions)
        GooglePlayStorePurchaseSecurity.VerifierResult result = GooglePlayStorePurchaseSecurity.getVerifier().verifyPurchase(mStore,
                "{\"orders\":[{\"orderId\":\"order-1\",\"productId\":\"com.meldelix.gswf.coins.1\",\"purchaseTime\":1}]}",
                "signature", null);

        // The server does not confirm order-1, so the verifier reports it unverified and the bank
        // is unchanged.
        assertFalse(result.isTransactionVerified("order-1"));
        assertEquals("100", bank());
    }
}
