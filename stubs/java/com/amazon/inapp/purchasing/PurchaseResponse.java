/*
 * Stand-in for the Amazon In-App Purchasing v1 library (com.amazon.inapp.purchasing), which is not
 * served by any package registry. Billing stand-in: it knows one local user and answers every
 * purchase request as failed, so nothing is ever paid. Written from the callers in this project
 * (AmazonStoreFront, WFPaymentFragment); only the members they call exist.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String mRequestId;
    private final String mUserId;
    private final Receipt mReceipt;
    private final PurchaseRequestStatus mStatus;

    PurchaseResponse(String requestId, String userId, Receipt receipt, PurchaseRequestStatus status) {
        mRequestId = requestId;
        mUserId = userId;
        mReceipt = receipt;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Null unless the purchase succeeded.
     */
    public Receipt getReceipt() {
        return mReceipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }
}
