/*
 * Relays billing answers to one process-wide observer slot that all BillingService instances
 * share. register replaces any earlier observer, and unregister clears the slot only when the same
 * observer is still registered, so a screen that is closing cannot remove a newer one. Answers
 * that reach an empty slot are dropped.
 */
package com.meldelix.sdk.economy.stores.google.payments;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Passes the billing service's answers on to the registered PurchaseObserver, on its handler.
 * Answers that arrive while no observer is registered are dropped.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(final boolean supported) {
        // A local copy is taken so the posted Runnable calls the observer that was registered when
        // the answer arrived, even if it is unregistered before the handler runs.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                @Override
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            // The buy page starts right away on the calling thread; unlike the other answers, it
            // is not posted to the handler.
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final BillingConstants.ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                @Override
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }
}
