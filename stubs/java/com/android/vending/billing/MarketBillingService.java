/*
 * Stand-in for the store app's in-app billing service (the billing host the app's BillingService
 * binds to with the action com.android.vending.billing.MarketBillingService.BIND). Billing
 * stand-in: billing is supported, every purchase request is answered RESULT_ERROR with no buy page,
 * so nothing is ever paid.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;

    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Bundle response = new Bundle();
            String method = request.getString("BILLING_REQUEST");
            // Ignores every key but BILLING_REQUEST; the store also reads ITEM_ID.
            response.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(method) ? RESULT_ERROR : RESULT_OK);
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
