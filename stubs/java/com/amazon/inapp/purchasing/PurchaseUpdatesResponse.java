/*
 * Stand-in for the Amazon In-App Purchasing v1 library (com.amazon.inapp.purchasing), which is not
 * served by any package registry. Billing stand-in: it knows one local user and answers every
 * purchase request as failed, so nothing is ever paid. Written from the callers in this project
 * (AmazonStoreFront, WFPaymentFragment); only the members they call exist.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final PurchaseUpdatesRequestStatus mStatus;
    private final String mUserId;
    private final Set<Receipt> mReceipts;
    private final Offset mOffset;

    PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, String userId, Set<Receipt> receipts, Offset offset) {
        mStatus = status;
        mUserId = userId;
        mReceipts = receipts;
        mOffset = offset;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<Receipt> getReceipts() {
        return mReceipts;
    }

    public Offset getOffset() {
        return mOffset;
    }

    /**
     * The stand-in answers all updates at once.
     */
    public boolean isMore() {
        return false;
    }
}
