/*
 * Receives the result of the current-user data request that GameshowGameCenter starts. On success
 * it refreshes the extended user data and the pending-gift count in local storage; on error it
 * only logs.
 */
package com.meldelix.gswf.appmodel;

import android.util.Log;

import com.meldelix.gswf.jni.GameshowBindings;
import com.meldelix.gswf.other.GameshowUserDataReader;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFUserData;

public class GameshowGetUserDataCallback implements WFCallback<WFUserData> {
    //
    // Public methods
    //
    @Override
    public void onError(WFAppModelErrorCode pErrorCode, String pErrorMessage) {
        Log.d("TEST", String.format("DefaultGameshowUserCenter::getCurrentUserDataForLogin failed: %s", pErrorMessage));
    }

    @Override
    public void onComplete(WFUserData pUserDataResult) {
        // The passed result is not read; extended data is parsed before the pending-gift count is
        // prepared.
        Log.d("TEST", String.format("DefaultGameshowUserCenter::getCurrentUserDataForLogin Complete"));

        GameshowUserDataReader.parseExtendedUserData();
        GameshowBindings.prepareNumOfPendingGiftsLocalStorage();
    }
}
