/*
 * Adapts economy listener callbacks to native code: each forwarding method passes the long given
 * to the constructor, plus the callback's arguments, to a matching native method. Error callbacks
 * convert the error enum to its ordinal, purchase callbacks pass identifiers and purchase objects
 * through unchanged, and handlePurchase returns whatever the native side answers. The transaction
 * and sync callbacks have empty bodies, so those events stop here.
 */
package com.meldelix.sdk.economy.jni;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

public class EconomyListenerJNIProxy implements EconomyListener {

    /**
     * Value supplied at construction and passed as the first argument of every native call.
     */
    long mSelf;

    EconomyListenerJNIProxy(long self) {
        mSelf = self;
    }

    public void onRestoreNonConsumablePurchasesInitiated() {

        onRestoreNonConsumablePurchasesInitiatedNative(mSelf);
    }

    public void onRestoreNonConsumablePurchasesError(EconomyErrorCode error, String errorDescription) {

        // Sends the enum's ordinal, its declaration position, so reordering constants in the error
        // enum changes the number native code receives.
        onRestoreNonConsumablePurchasesErrorNative(mSelf, error.ordinal(), errorDescription);
    }

    public void onPurchaseError(String purchaseId, EconomyErrorCode error, String errorDescription) {

        onPurchaseErrorNative(mSelf, purchaseId, error.ordinal(), errorDescription);
    }

    public void onPurchaseWarning(String purchaseId) {

        onPurchaseWarningNative(mSelf, purchaseId);
    }

    public void onPurchaseCancel(String purchaseId) {

        onPurchaseCancelNative(mSelf, purchaseId);
    }

    public boolean handlePurchase(RealMoneyPurchase purchase) {

        // The native boolean is returned as is; a RealMoneyPurchase is accepted by the native
        // method's Purchase parameter.
        return handlePurchaseNative(mSelf, purchase);
    }

    public void onPurchaseFinished(Purchase purchase) {

        onPurchaseFinishedNative(mSelf, purchase);
    }

    public void onTransactionFailed(TransactionRecord transactionRecord, EconomyErrorCode error, String errorDescription) {
    }

    public void onTransactionWarning(TransactionRecord transactionRecord) {
    }

    public void onTransactionFinished(TransactionRecord transactionRecord) {
    }

    public void onSync(boolean fullSync) {
    }

    public void onSyncTimeout() {
    }


    public native void onStartupInitiatedNative(long self);
    public native void onStartupSucceededNative(long self);
    public native void onStartupFailedNative(long self, int errorCode, String errorDescription);

    public native void onRestoreNonConsumablePurchasesInitiatedNative(long self);
    public native void onRestoreNonConsumablePurchasesErrorNative(long self, int errorCode, String errorDescription);

    public native void onPurchaseErrorNative(long self, String itemCode, int errorCode, String errorDescription);
    public native void onPurchaseWarningNative(long self, String itemCode);
    public native void onPurchaseCancelNative(long self, String itemCode);
    public native boolean handlePurchaseNative(long self, Purchase purchase);
    public native void onPurchaseFinishedNative(long self, Purchase purchase);
    public native void onRefundNative(long self, Purchase purchase);
}
