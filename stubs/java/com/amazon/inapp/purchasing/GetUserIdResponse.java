/*
 * Stand-in for the Amazon In-App Purchasing v1 library (com.amazon.inapp.purchasing), which is not
 * served by any package registry. Billing stand-in: it knows one local user and answers every
 * purchase request as failed, so nothing is ever paid. Written from the callers in this project
 * (AmazonStoreFront, WFPaymentFragment); only the members they call exist.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final GetUserIdRequestStatus mStatus;
    private final String mUserId;

    GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        mStatus = status;
        mUserId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }
}
