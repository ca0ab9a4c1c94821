package com.meldelix.sdk.economy.stores.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Store front for the Amazon app store.
 */
public class AmazonStoreFront extends BaseStoreFront {

    private static final String LOG_TAG = AmazonStoreFront.class.getSimpleName();

    /**
     * The json file that this storefront will store its config in. This will be stored in the cache
     * directory of the device and saves the Amazon offset.
     */
    private static final String AMAZON_CONFIG_JSON = "amazon_config.json";

    /**
     * The json key for the API offset data.
     */
    private static final String JSON_FIELD_OFFSET = "offset";

    /**
     * The Amazon user id, sent along with purchases as the receipt user.
     */
    private String mUserId;

    /**
     * The purchase token of the last processed receipt.
     */
    private String mPurchaseToken;

    /**
     * Returned from all purchase calls. Lets you know which specific request the Amazon result came
     * from.
     */
    private String mRequestId;

    /**
     * This is returned from Amazon when you do a restore. This keeps track of where we are
     * restoring from. It starts at the beginning if no offset was saved.
     */
    private Offset mOffset;

    /**
     * An observer that will receive callbacks from the Amazon app store.
     */
    private BasePurchasingObserver mPurchasingObserver;

    /**
     * Constructor.
     *
     * @param context  A context, used to reach the cache directory and to create the observer.
     * @param listener The object that will receive events from this storefront.
     */
    public AmazonStoreFront(final Context context, final EconomyListener listener) {
        // super must run first. It checks the arguments and sets mContext, which loadConfig needs
        // to find the cache directory.
        super(context, listener);

        // we need to load the config now for the restore offset
        loadConfig();

        // this is what the observer needs when it receives receipts. A receipt can contain a token
        // (for error checking), a sku (so the game knows which item to reward), a timestamp and a
        // value indicating whether it's consumable or not.
        mPurchasingObserver = new BasePurchasingObserver(context) {
            @Override
            public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
                if (purchaseResponse == null) {
                    // A null response carries no receipt, so the error is reported without a sku.
                    onError(null);
                } else {
                    // responses that don't belong to the current purchase request are reported as errors
                    if (mRequestId == null || !mRequestId.equals(purchaseResponse.getRequestId())) {
                        // Reporting here does not return. The status switch below still runs for
                        // this response.
                        onError(purchaseResponse.getReceipt());
                    }
                    final Receipt receipt = purchaseResponse.getReceipt();
                    switch (purchaseResponse.getPurchaseRequestStatus()) {
                        // in either of these cases, we actually want to record the purchase so
                        // send it down the normal flow
                        case ALREADY_ENTITLED:
                        case SUCCESSFUL:
                            // The user id from the response replaces the one from the user id
                            // request. It becomes the receipt user of the purchase.
                            mUserId = purchaseResponse.getUserId();
                            processReceipt(receipt);
                            break;

                        // this is a 'soft' error, we don't want to complete the purchase because
                        // it didn't actually happen so just log an error in a way the user will
                        // understand
                        case FAILED:
                        case INVALID_SKU:
                            // FAILED falls through to this case, so both statuses report
                            // InvalidItemSKU with the same message.
                            EconomyLog.d(LOG_TAG, "Amazon Purchase Response failed due to INVALID_SKU");
                            mListener.onPurchaseError(
                                    (receipt != null) ? receipt.getSku() : null,
                                    EconomyErrorCode.InvalidItemSKU,
                                    "Amazon Purchase Response failed due to INVALID_SKU");
                            break;

                        // any other status is unexpected
                        default:
                            onError(null);
                            break;
                    }
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
                if (purchaseUpdatesResponse == null ||
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED ==
                                purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                    // we cannot mark a purchase as restored during an amazon request problem
                    mListener.onRestoreNonConsumablePurchasesError(
                            EconomyErrorCode.FailedToRestore, "An unknown server error occurred");
                }
                else {
                    // A successful updates response also sets the user id used for the receipts
                    // below.
                    mUserId = purchaseUpdatesResponse.getUserId();
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        processReceipt(receipt);
                    }

                    // update the offset to get correct request on resume
                    mOffset = purchaseUpdatesResponse.getOffset();

                    // request further updates, or save the offset once all have arrived
                    if (purchaseUpdatesResponse.isMore()) {
                        // The next page is requested from the new offset, and mRequestId is
                        // replaced by the new request id.
                        restoreNonConsumablePurchases();
                    } else {
                        // The offset is written to disk only after the final page. A restore cut
                        // off midway starts again from the last saved offset.
                        writeConfig();
                        mListener.onRestoreNonConsumablePurchasesInitiated();
                    }
                }
            }

            /**
             * Processes the amazon receipt. This is just used as a common place for other
             * responses to use.
             *
             * @param receipt The receipt returned from Amazon servers.
             */
            private void processReceipt(final Receipt receipt) {
                // The token field is overwritten for every receipt. It ends up holding the token
                // of the last receipt processed.
                mPurchaseToken = (receipt == null) ? null : receipt.getPurchaseToken();
                EconomyLog.d(LOG_TAG, "Amazon Purchase Response successful! sku: "
                        + ((receipt == null) ? null : receipt.getSku())
                        + " token: " + mPurchaseToken);

                // purchase() stored the variant code under the request id, so the lookup depends
                // on mRequestId still holding that id.
                final String variantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(mRequestId);
                final RealMoneyPurchase purchase = new RealMoneyPurchase(
                        ((receipt == null) ? null : receipt.getSku()),
                        variantCode,
                        mRequestId,
                        null,
                        mPurchaseToken,
                        mUserId);

                // we can now remove the purchase from temp storage on the device
                LocalStorage.getInstance().deleteItemPurchaseInfo(mRequestId);

                // This records the purchase locally and starts server verification.
                createPurchase(purchase);
            }

            @Override
            public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
                if (getUserIdResponse == null || getUserIdResponse
                        .getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                    // Nothing in this class sets the flag back to true, so purchases are refused
                    // from then on.
                    mIsBillingSupported = false;
                } else {
                    mUserId = getUserIdResponse.getUserId();
                }
            }

            /**
             * A common way to report unexpected purchase results to the listener.
             */
            private void onError(final Receipt receipt) {
                mListener.onPurchaseError((receipt == null) ? null : receipt.getSku(),
                        EconomyErrorCode.UnknownError,
                        "Error completing purchase");
            }
        };

        // The observer is registered before the user id request, so the response has somewhere to
        // go.
        PurchasingManager.registerObserver(mPurchasingObserver);
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPurchasingObserver = null;
    }

    @Override
    public void purchase(final Item item) {
        if (isBillingSupported()) {
            // Each purchase replaces mRequestId. A response for an earlier request then no longer
            // matches.
            mRequestId = PurchasingManager.initiatePurchaseRequest(item.getSku());

            // keyed by the new request id, which the purchase response is matched against
            LocalStorage.getInstance()
                    .addItemPurchaseInfo(item.getSku(), item.getVariantCode(), mRequestId);
        } else {
            mListener.onPurchaseError(
                    item == null ? null : item.getSku(),
                    EconomyErrorCode.BillingNotSupported,
                    "Billing is not supported");
        }
    }

    @Override
    public void finishPurchase(final RealMoneyPurchase purchase) {
        // no need for further handling with Amazon store, just notify the game that a purchase was
        // completed
        mListener.onPurchaseFinished(purchase);
    }

    @Override
    public void restoreNonConsumablePurchases() {
        // mOffset is the loaded offset, or BEGINNING on first run or after an unreadable config.
        mRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
    }

    /**
     * Loads the config from file on device. Falls back to the beginning offset and writes it
     * out if the file is missing or unreadable.
     */
    private void loadConfig() {
        final File configFile = new File(mContext.getCacheDir(), AMAZON_CONFIG_JSON);
        // This starts true, so every failure path below falls back to writing the defaults.
        boolean needToWriteConfig = true;

        if (configFile.exists()) {
            try {
                final JSONObject config = new JSONObject(readFile(configFile));
                final String offset = config.optString(JSON_FIELD_OFFSET);

                if (offset != null) {
                    // A missing file, a parse error or a bad offset string leaves
                    // needToWriteConfig true through the ignored catch.
                    mOffset = Offset.fromString(offset);
                    needToWriteConfig = false;
                }
            }
            // we don't care what actually went wrong but it could cause the file to be recreated
            catch (final Exception ignored) {
            }
        }

        if (needToWriteConfig) {
            // if missing, we can start from the beginning
            mOffset = Offset.BEGINNING;

            // make sure we write the default values to file
            writeConfig();
        }
    }

    /**
     * We write any new or updated config values to the cached config file.
     */
    private void writeConfig() {
        // don't want to crash over this error, we just know amazon store front will get weird on
        // the next run as it will start the offset from the beginning of time.
        try {
            final File configFile = new File(mContext.getCacheDir(), AMAZON_CONFIG_JSON);
            if (configFile.exists()) {
                configFile.delete();
                configFile.createNewFile();
            }

            // FileWriter creates or truncates the file before anything is written.
            final FileWriter writer = new FileWriter(configFile);
            try {
                // write the data to the file
                final JSONObject config = new JSONObject();
                // mOffset must be non-null. A failure here is swallowed below and leaves an empty
                // file, which the next load cannot parse, so the offset resets to BEGINNING.
                config.put(JSON_FIELD_OFFSET, mOffset.toString());
                writer.write(config.toString());
                writer.flush();
            } finally {
                writer.close();
            }
        }
        catch (final Exception ignored) {
        }
    }

    /**
     * Read a file object to a string. IO streams are closed for you.
     *
     * @param file The file to read.
     * @return A string representation of the file's contents.
     * @throws IOException If any problems occur reading the file.
     */
    private String readFile(final File file) throws IOException {
        //Read text from file
        final BufferedReader br = new BufferedReader(new FileReader(file));
        final StringBuilder sb = new StringBuilder();
        final String NEW_LINE = System.getProperty("line.separator");
        try {
            while (true) {
                final String line = br.readLine();
                if (line == null) {
                    break;
                } else {
                    // Each line gets the platform separator, including the last one. The extra
                    // whitespace does not affect JSON parsing.
                    sb.append(line).append(NEW_LINE);
                }
            }
        } finally {
            br.close();
        }

        return sb.toString();
    }
}
