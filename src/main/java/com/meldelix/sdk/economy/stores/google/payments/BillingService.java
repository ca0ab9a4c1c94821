package com.meldelix.sdk.economy.stores.google.payments;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.LinkedList;

/**
 * The app's side of the store's in-app billing: binds to the store's billing service and sends it
 * requests. Requests made before the service is bound wait for the binding; if the store cannot be
 * bound, the request is refused (false) or answered with RESULT_SERVICE_UNAVAILABLE.
 */
public class BillingService implements ServiceConnection {
    private static final String LOG_TAG = BillingService.class.getSimpleName();

    private Context mContext;
    private IMarketBillingService mService;
    /**
     * True from a successful bindService until onServiceConnected. While true, later requests only
     * queue and no second bind is made.
     */
    private boolean mBinding = false;
    /**
     * Requests waiting for the binding, in arrival order. Guarded by this object's lock.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    public BillingService() {
    }

    /**
     * Must be called before any request: building the request bundle and binding both use the
     * context.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * A request to the store; run() sends it to the bound service and passes the answer on.
     */
    abstract class BillingRequest {
        private final String mMethod;

        BillingRequest(String method) {
            mMethod = method;
        }

        Bundle makeRequestBundle() {
            Bundle request = new Bundle();
            request.putString(BillingConstants.BILLING_REQUEST_METHOD, mMethod);
            // Version 1 of the billing protocol, matching BillingConstants.
            request.putInt(BillingConstants.BILLING_REQUEST_API_VERSION, 1);
            request.putString(BillingConstants.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        /**
         * Sends the request through the service, or reports it as unanswered when there is none.
         */
        void run() {
            // Stays the answer when there is no service or the call fails.
            BillingConstants.ResponseCode responseCode = BillingConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
            Bundle response = null;
            if (mService != null) {
                try {
                    response = mService.sendBillingRequest(makeRequestBundle());
                    // If the call throws, or the returned bundle is null, the code remains
                    // RESULT_SERVICE_UNAVAILABLE and the bundle is null.
                    responseCode = BillingConstants.ResponseCode.valueOf(response.getInt(BillingConstants.BILLING_RESPONSE_RESPONSE_CODE));
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Billing request " + mMethod + " failed", e);
                    response = null;
                }
            }
            // Every run gives exactly one answer, whatever happened above.
            responseReceived(responseCode, response);
        }

        abstract void responseReceived(BillingConstants.ResponseCode responseCode, Bundle response);
    }

    class CheckBillingSupported extends BillingRequest {
        CheckBillingSupported() {
            super(BillingConstants.METHOD_CHECK_BILLING_SUPPORTED);
        }

        @Override
        void responseReceived(BillingConstants.ResponseCode responseCode, Bundle response) {
            ResponseHandler.checkBillingSupportedResponse(responseCode == BillingConstants.ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mSku;
        public final String mDeveloperPayload;

        RequestPurchase(String sku, String developerPayload) {
            super(BillingConstants.METHOD_REQUEST_PURCHASE);
            mSku = sku;
            mDeveloperPayload = developerPayload;
        }

        @Override
        Bundle makeRequestBundle() {
            Bundle request = super.makeRequestBundle();
            request.putString(BillingConstants.BILLING_REQUEST_ITEM_ID, mSku);
            if (mDeveloperPayload != null) {
                // The payload key is left out when there is no payload.
                request.putString(BillingConstants.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            return request;
        }

        @Override
        void responseReceived(BillingConstants.ResponseCode responseCode, Bundle response) {
            // The buy page is started only on RESULT_OK with a purchase intent. The response code
            // is forwarded in every case.
            PendingIntent buyPage = response == null ? null : (PendingIntent) response.getParcelable(BillingConstants.BILLING_RESPONSE_PURCHASE_INTENT);
            if (responseCode == BillingConstants.ResponseCode.RESULT_OK && buyPage != null) {
                // An empty fill-in intent. The store's pending intent carries everything.
                ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
            }
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Named in PurchaseObserver's answers; this app makes no restore request.
     */
    public class RestoreTransactions {
    }

    public boolean checkBillingSupported() {
        return request(new CheckBillingSupported());
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return request(new RequestPurchase(productId, developerPayload));
    }

    /**
     * Runs the request now if bound, else queues it and binds; false if the store cannot be bound.
     */
    private synchronized boolean request(BillingRequest request) {
        if (mService != null) {
            request.run();
            return true;
        }
        if (!mBinding) {
            try {
                // BIND_AUTO_CREATE starts the store's service if needed. The result tells whether
                // a connection will follow.
                mBinding = mContext.bindService(new Intent(BillingConstants.MARKET_BILLING_SERVICE_ACTION).setPackage(BillingConstants.MARKET_PACKAGE_NAME), this, Context.BIND_AUTO_CREATE);
            } catch (RuntimeException e) {
                // refused by the system (not allowed, or an implicit service intent on a newer target)
                EconomyLog.e(LOG_TAG, "Not allowed to bind to the billing service", e);
            }
            // A request that cannot bind is not queued and gets no answer: the caller sees only
            // false.
            if (!mBinding) {
                EconomyLog.w(LOG_TAG, "Could not bind to the billing service");
                return false;
            }
        }
        // Runs later, in onServiceConnected.
        mPendingRequests.add(request);
        return true;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        // Cleared before the queue is run, so a request made from a handler runs at once.
        mBinding = false;
        mService = IMarketBillingService.Stub.asInterface(service);
        // without a service every waiting request is answered as unavailable
        while (!mPendingRequests.isEmpty()) {
            // First in, first out, so answers follow the order of the requests.
            mPendingRequests.removeFirst().run();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // mBinding is already false here, so the next request calls bindService again.
        mService = null;
    }

    /**
     * Queued requests are dropped without an answer.
     */
    public synchronized void unbind() {
        if (mService != null || mBinding) {
            try {
                // Called only while bound or binding. The exception is ignored for the case that
                // the system already dropped the binding.
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                // not bound
            }
        }
        mService = null;
        mBinding = false;
        mPendingRequests.clear();
    }
}
