/*
 * Forwards the two outcomes of a generic request to native methods, passing the long stored at
 * construction as the first argument of each call so the native side can tell which listener
 * instance fired.
 */
package com.meldelix.sdk.economy.jni;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.listener.GenericRequestListener;

public class EconomyGenericRequestListenerJNIProxy implements GenericRequestListener {

    long mSelf;

    EconomyGenericRequestListenerJNIProxy(long self) {
        mSelf = self;
    }

    @Override
    public void onSuccess() {

        onSuccessNative(mSelf);

    }

    @Override
    public void onError(EconomyErrorCode error, String errorDescription) {

        onErrorNative(mSelf, error.getErrorCode(), errorDescription);
    }

    public native void onSuccessNative(long self);
    public native void onErrorNative(long self, int error, String errorDescription);

}
