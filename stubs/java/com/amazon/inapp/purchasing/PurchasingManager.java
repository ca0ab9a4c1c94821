/*
 * Stand-in for the Amazon In-App Purchasing v1 library (com.amazon.inapp.purchasing), which is not
 * served by any package registry. Billing stand-in: it knows one local user and answers every
 * purchase request as failed, so nothing is ever paid. Written from the callers in this project
 * (AmazonStoreFront, WFPaymentFragment); only the members they call exist.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;

/**
 * Takes requests and answers the registered observer later on the main thread, as the store does.
 * The user is always the one local user; every purchase fails and the history holds no receipts.
 */
public final class PurchasingManager {
    static final String LOCAL_USER_ID = "local-user";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static PurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(PurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = UUID.randomUUID().toString();
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, LOCAL_USER_ID));
            }
        });
        return requestId;
    }

    /**
     * Ignores the sku; the store may answer INVALID_SKU instead.
     */
    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseResponse(new PurchaseResponse(requestId, LOCAL_USER_ID, null, PurchaseResponse.PurchaseRequestStatus.FAILED));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        post(new Runnable() {
            @Override
            public void run() {
                // Echoes the given offset; the store returns the position after these receipts.
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        LOCAL_USER_ID, Collections.<Receipt>emptySet(), offset));
            }
        });
        return requestId;
    }

    private static void post(Runnable answer) {
        if (sObserver != null) {
            sHandler.post(answer);
        }
    }
}
