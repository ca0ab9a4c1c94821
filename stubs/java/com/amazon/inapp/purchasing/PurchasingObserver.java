/*
 * Stand-in for the Amazon In-App Purchasing v1 library (com.amazon.inapp.purchasing), which is not
 * served by any package registry. Billing stand-in: it knows one local user and answers every
 * purchase request as failed, so nothing is ever paid. Written from the callers in this project
 * (AmazonStoreFront, WFPaymentFragment); only the members they call exist.
 */
package com.amazon.inapp.purchasing;

/**
 * Receives the answers to PurchasingManager requests.
 */
public interface PurchasingObserver {
    void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
