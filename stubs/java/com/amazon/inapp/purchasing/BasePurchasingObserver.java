/*
 * Stand-in for the Amazon In-App Purchasing v1 library (com.amazon.inapp.purchasing), which is not
 * served by any package registry. Billing stand-in: it knows one local user and answers every
 * purchase request as failed, so nothing is ever paid. Written from the callers in this project
 * (AmazonStoreFront, WFPaymentFragment); only the members they call exist.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Observer with empty answers; subclasses override the ones they need.
 */
public abstract class BasePurchasingObserver implements PurchasingObserver {
    private final Context mContext;

    public BasePurchasingObserver(Context context) {
        mContext = context;
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
