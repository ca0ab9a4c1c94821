/*
 * Stand-in for the binder interface of the store app's in-app billing service (the billing host
 * that the app's BillingService binds to). Billing stand-in: MarketBillingService below is the host;
 * it says billing is supported and refuses every purchase, so nothing is ever paid. Only the
 * members the project calls exist.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    /**
     * No onTransact override, unlike AIDL stubs: calls from other processes never reach
     * sendBillingRequest.
     */
    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object for a binder of this process; null for none (the stand-in has no
         * cross-process proxy).
         */
        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
