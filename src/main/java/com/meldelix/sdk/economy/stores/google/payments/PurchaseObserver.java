package com.meldelix.sdk.economy.stores.google.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.util.EconomyLog;

/**
 * Receives the answers of the billing service for one screen. The answers are posted to the
 * observer's handler, usually the UI thread; the buy page is started from the observer's activity.
 */
public abstract class PurchaseObserver {
    private static final String LOG_TAG = PurchaseObserver.class.getSimpleName();

    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Called straight from the billing answer, not through the handler, on whatever thread
     * received it. A failure to start the page is only logged.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not start the buy page", e);
        }
    }

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * supported is true only when the store answered RESULT_OK.
     */
    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, RealMoneyPurchase purchase);

    /**
     * Called for every purchase request, including one whose buy page was started.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConstants.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConstants.ResponseCode responseCode);
}
