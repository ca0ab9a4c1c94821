/*
 * Acts as the game's side of the economy in tests and keeps only transaction outcomes. A failure
 * adds its error code name to a list. A failure or a finish releases a one-shot latch that a test
 * can wait on. Every other callback is ignored, and handlePurchase accepts every real-money
 * purchase.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The game's side of the economy in tests: records the transaction outcomes it hears.
 */
class RecordingEconomyListener implements EconomyListener {
    /**
     * A copy-on-write list so that failures added from another thread can be read by the test
     * thread.
     */
    final List<String> mFailures = new CopyOnWriteArrayList<String>();
    /**
     * With a count of one, the first failed or finished transaction opens the latch, and later
     * ones change nothing.
     */
    final CountDownLatch mTransactionEnded = new CountDownLatch(1);

    @Override
    public void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String errorMessage) {
        mFailures.add(errorCode.name());
        mTransactionEnded.countDown();
    }

    @Override
    public void onTransactionFinished(TransactionRecord transaction) {
        mTransactionEnded.countDown();
    }

    @Override
    public void onTransactionWarning(TransactionRecord transaction) {
    }

    @Override
    public void onPurchaseFinished(Purchase purchase) {
    }

    @Override
    public void onPurchaseCancel(String purchaseId) {
    }

    @Override
    public void onPurchaseError(String feature, EconomyErrorCode errorCode, String errorMessage) {
    }

    @Override
    public void onPurchaseWarning(String errorMessage) {
    }

    @Override
    public void onSync(boolean success) {
    }

    @Override
    public void onSyncTimeout() {
    }

    @Override
    public boolean handlePurchase(RealMoneyPurchase rmPurchase) {
        // Every real-money purchase is accepted without being looked at.
        return true;
    }

    @Override
    public void onRestoreNonConsumablePurchasesInitiated() {
    }

    @Override
    public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage) {
    }
}
