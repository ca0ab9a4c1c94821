package com.meldelix.sdk.economy.stores;

import android.content.Context;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for connecting to an app store.
 */
public abstract class BaseStoreFront {

    private static final String LOG_TAG = BaseStoreFront.class.getSimpleName();

    protected boolean mIsBillingSupported = true;
    protected List<String> mPendingRestoreItemSkus = new ArrayList<>();

    protected boolean mRestoreWasSuccessful = true;
    protected String mRestoreError = null;

    /**
     * The application context, never null.
     */
    protected Context mContext;

    /**
     * The listener for callback events, or null after {@link #onDestroy()}.
     */
    protected EconomyListener mListener;

    /**
     * Creates a new store front bound to the specified listener.
     *
     * @param context  Any context; its application context is kept.
     * @param listener The listener object watching for events from the app store, cannot be null.
     * @throws IllegalArgumentException If the context or listener is null.
     */
    protected BaseStoreFront(final Context context, final EconomyListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }

        // Only the application context is kept, so a store front that outlives an activity does
        // not keep that activity in memory.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * Releases resources held by this store front. The base class drops its reference to the
     * listener here.
     */
    public void onDestroy() {
        // Subclasses that override this must call super so the listener reference is released.
        mListener = null;
    }

    /**
     * Retrieves the listener that is listening for events from the app store.
     *
     * @return a listener object, or null after {@link #onDestroy()}.
     */
    protected EconomyListener getListener() {
        return mListener;
    }

    /**
     * Checks if billing is supported by the app store or not.
     *
     * @return True if billing is supported, false if not.
     */
    protected boolean isBillingSupported() {
        return mIsBillingSupported;
    }

    /**
     * Records a real money purchase locally and sends it to the server for verification.
     *
     * @param purchase Represents the real money purchase that was created.
     */
    protected void createPurchase(final RealMoneyPurchase purchase) {
        // populate the purchase with information about the item being purchased
        final Item item = EconomyManager.getSharedManager()
                .getCatalog()
                .getItemBySkuAndVariantCode(purchase.getItemSku(), purchase.getItemVariantCode());

        // The catalog may have no item for this sku and variant code. In that case the purchase is
        // recorded and sent without the extra item details.
        if (item != null) {
            purchase.populatePurchaseFromItem(item);
        }

        // create the transaction record and adjust the account balances first and then verify their transaction
        // if the transaction does not already exist.
        TransactionRecord record = LocalStorage.getInstance()
                .getTransactionRecord(purchase.getTransactionIdentifier());

        // Records are keyed by transaction identifier. Balances are adjusted only the first time
        // an identifier is seen, so a receipt delivered again does not credit the player twice. A
        // known identifier only has its status reset to PROCESSED.
        if (record == null) {
            record = new TransactionRecord(
                    purchase.getTransactionIdentifier(),
                    purchase.getTimestamp(),
                    TransactionRecord.Status.PROCESSED,
                    purchase,
                    "Purchase",
                    null,
                    0,
                    0L,
                    false,
                    null);

            LocalStorage.getInstance().addTransactionRecord(record);

            // The in-memory cache is updated right away, so balances show the purchase before the
            // server has answered.
            for (final AccountAdjustmentRecord accountAdjustment : record.getAdjustmentRecords()) {
                LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(accountAdjustment, record);
            }
        } else {
            LocalStorage.getInstance().updateTransactionStatus(
                    record.getTransactionIdentifier(),
                    TransactionRecord.Status.PROCESSED);
        }

        // This can throw IllegalStateException. The local record and balance changes above have
        // already been applied by then.
        final JSONObject jsonParameters = getTransactionData(purchase);

        // The server answer arrives later through this listener. Nothing after this call waits for
        // it.
        RemoteService.getInstance().createIAPPurchase(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(final JSONObject jsonResponse) {
                final JSONObject jsonPlayer;
                final String digest;
                try {
                    EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                    // The response must hold both the "player" and "transaction" objects and the
                    // digest string. If any of them is missing, the catch below runs.
                    jsonPlayer = jsonResponse.getJSONObject("player");
                    final JSONObject jsonTransaction = jsonResponse.getJSONObject("transaction");

                    digest = jsonTransaction.getString("economy_digest");

                    // The digest is stored against the same transaction identifier used for the
                    // local record above.
                    LocalStorage.getInstance().updateTransactionEconomyDigest(purchase.getTransactionIdentifier(), digest);
                    LocalStorage.getInstance().setPlayerData(jsonPlayer);
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG,
                            "Could not parse new balances and inventory from real money purchase verification response",
                            e);
                    EconomyTrackHelper.logRealMoneyPurchaseWarning(-1);
                    // After a parse failure, neither handlePurchase nor finishPurchase is called
                    // for this purchase.
                    mListener.onPurchaseWarning(purchase.getItemSku());
                    return;
                }

                // let the game hand out the purchased item
                mListener.handlePurchase(purchase);
            }

            @Override
            public void onError(final int errorCode, final String errorMessage, final JSONObject errorResponse) {
                // Only a server rejection finishes the purchase. Any other error code leaves it
                // unfinished, and its local record stays PROCESSED.
                if (errorCode == RemoteService.getServerRejectedRequestCode()) {
                    EconomyTrackHelper.logRealMoneyPurchaseFailure(errorCode);
                    // finish the purchase only if the error was server rejected
                    finishPurchase(purchase);

                    // provide the error callback
                    mListener.onPurchaseError(purchase.getItemSku(),
                            EconomyErrorCode.ServerRejectedRequest,
                            errorMessage);
                } else {
                    // The raw error code is passed to tracking. The listener only gets the sku.
                    EconomyTrackHelper.logRealMoneyPurchaseWarning(errorCode);
                    mListener.onPurchaseWarning(purchase.getItemSku());
                }
            }
        });
    }

    /**
     * Creates a {@link JSONObject} containing the data from the real money purchase.
     *
     * @param purchase RealMoneyPurchase object with all the purchase info.
     * @return com.meldelix.sdk.economy.model.RealMoneyPurchase marshaled into JSON.
     */
    public static JSONObject getTransactionData(final RealMoneyPurchase purchase) {
        final JSONObject jsonData = new JSONObject();

        try {
            // The Android org.json put drops the key when the value is null, so absent purchase
            // fields are left out instead of being sent as null.
            jsonData.put("processor_sku", purchase.getItemSku());
            jsonData.put("variant_code", purchase.getItemVariantCode());
            jsonData.put("unit_price_currency_code", purchase.getItemPrice().getCurrencyCode());
            jsonData.put("unit_price_amount", purchase.getItemLocalizedPrice().getPriceAsDouble());
            jsonData.put("localized_unit_price_currency_code", purchase.getItemPrice().getCurrencyCode());
            jsonData.put("localized_unit_price_amount", purchase.getItemLocalizedPrice().getPriceAsDouble());
            jsonData.put("quantity", purchase.getQuantity());
            jsonData.put("occurred_at", purchase.getTimestamp());
            jsonData.put("receipt_data", purchase.getReceiptData());
            jsonData.put("receipt_signature", purchase.getReceiptSignature());
            jsonData.put("transaction_identifier", purchase.getTransactionIdentifier());
            jsonData.put("receipt_user", purchase.getReceiptUser());
        } catch (JSONException e) {
            // put only fails for a double that is NaN or infinite, or for a null key.
            EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + purchase.getItemSku(), e);
            // The error is rethrown unchecked, so callers never send a partial request body.
            throw new IllegalStateException("Could not create JSON object", e);
        }

        return jsonData;
    }

    /**
     * Initiate a purchase for the item with the payment method provided by the app store. This
     * method must start an asynchronous flow and report the outcome through the listener.
     *
     * @param item The item to purchase.
     */
    public abstract void purchase(Item item);

    /**
     * Tell the store the purchase flow is complete.
     *
     * @param purchase The real money purchase object that was originally passed to the listener.
     */
    public abstract void finishPurchase(RealMoneyPurchase purchase);

    /**
     * Restore the user's non consumable purchases.
     */
    public abstract void restoreNonConsumablePurchases();
}
