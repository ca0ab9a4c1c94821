package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Callbacks from the economy code to the game about transactions, purchases, syncing and restores.
 * handlePurchase is the only one whose result changes the flow: returning false cancels the
 * requested real-money purchase, so an implementation must return true for any purchase it expects
 * to go through. onPurchaseFinished is reported both when a purchase begins and when it ends
 * successfully, so an implementation must not treat every call as completion. Failures come with
 * an EconomyErrorCode, whose getErrorCode value is the number to report, plus a message.
 */
public interface EconomyListener
{

    /**
     * Occurs whenever a virtual good purchase step has been completed successfully.
     * 
     * @param transaction
     *            The transaction that completed.
     */
    public void onTransactionFinished(TransactionRecord transaction);

    /**
     * Occurs whenever a virtual good purchase fails.
     * 
     * @param transaction
     *            The transaction that failed.
     * @param errorCode
     *            An integer value for the error.
     * @param errorMessage
     *            A descriptive error message.
     */
    public void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String errorMessage);

    /**
     * Occurs whenever a potential virtual good purchase failure occurs.
     * 
     * @param transaction
     *            The transaction for the warning.
     */
    public void onTransactionWarning(TransactionRecord transaction);

    /**
     * Occurs whenever an economy purchase has begun and whenever it ends successfully
     * 
     * @param purchase
     *            The purchase that has started or finished.
     */
    public void onPurchaseFinished(Purchase purchase);

    /**
     * Occurs whenever an economy purchase has been canceled
     * 
     * @param purchaseId
     *            Unique ID of purchase
     */
    public void onPurchaseCancel(String purchaseId);

    /**
     * Occurs whenever an economy-related error occurs
     * 
     * @param feature
     *            The store feature(s) related to the error
     * @param errorCode
     *            An integer value for the error
     * @param errorMessage
     *            A descriptive error message.
     */
    public void onPurchaseError(String feature, EconomyErrorCode errorCode, String errorMessage);

    /**
     * Occurs whenever there is a warning for an economy-related operation
     * 
     * @param errorMessage
     *            A descriptive warning message
     */
    public void onPurchaseWarning(String errorMessage);

    /**
     * Occurs whenever the user's store data synchronizes with the server.
     * 
     * @param success
     *            If true, then sync was successful and the client's transactions were included.
     */
    public void onSync(boolean success);

    /**
     * Occurs whenever the user's store data did not synchronize with the server within a reasonable amount of time.
     */
    public void onSyncTimeout();

    /**
     * Occurs when the user requests a purchase, so that the consuming game can take action if it wishes.
     * 
     * If this method returns false, then the purchase will be canceled.
     * 
     * @param rmPurchase
     *            The RealMoneyPurchase that has been requested.
     * @return True if this app can handle the purchase. If false, it will inform the user that this purchase is not
     *         available.
     */
    public boolean handlePurchase(RealMoneyPurchase rmPurchase);

    /**
     * Occurs when a restore non consumable purchases has been initiated with the purchase platform.
     */
    public void onRestoreNonConsumablePurchasesInitiated();

    /**
     * Occurs when a restore non consumable purchases request has failed to reach the purchase platform.
     * 
     * @param errorCode
     *            The error code associated with the error.
     * @param errorMessage
     *            The message associated with the error.
     */
    public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage);
}
