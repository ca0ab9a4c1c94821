/*
 * Funnels both Facebook dialog error callbacks, and the cancel callback, into handleError, which
 * calls displayError and then respondToError. Those two hooks and onComplete do nothing here, so a
 * subclass overrides only the ones it needs.
 */
package com.meldelix.toybox.facebook.listeners;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldelix.toybox.Toybox;

public class BaseFacebookDialogListener implements Facebook.DialogListener {

    private static final String LOG_TAG = BaseFacebookDialogListener.class.getSimpleName();
    /**
     * Stays null when the no-argument constructor is used, and then onCancel skips the
     * authentication check.
     */
    private Context mContext;

    public BaseFacebookDialogListener() {

    }

    public BaseFacebookDialogListener(Context context) {
        mContext = context;
    }

    @Override
    public void onComplete(Bundle bundle) {
        // Do nothing - override in child class!
    }

    @Override
    public void onFacebookError(FacebookError error) {
        this.handleError(String.format("onFacebookError: %s", error));
    }

    @Override
    public void onError(DialogError error) {
        this.handleError(String.format("onError: %s", error));
    }

    /**
     * A cancel goes through handleError like an error, after authentication is re-verified when a
     * context was supplied.
     */
    @Override
    public void onCancel() {
        if (mContext != null) {
            Toybox.getFacebookManager().verifyFacebookAuthentication(mContext);
        }

        String msg = "onCancel!";
        this.handleError(msg);
    }

    protected void handleError(String errorMsg) {
        this.displayError(errorMsg);
        this.respondToError();
    }

    public void displayError(String errorMsg) {
        // Do nothing - override in child class!
    }

    public void respondToError() {
        // Do nothing - override in child class!
    }

}
