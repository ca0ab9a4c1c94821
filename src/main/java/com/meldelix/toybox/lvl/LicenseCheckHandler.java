/*
 * Turns licensing results into three protected hooks that do nothing unless a subclass overrides
 * them. A caller passes the callback from getLicenseCheckerCallback to a license checker, and each
 * result is forwarded to the matching hook with its code unchanged.
 */
package com.meldelix.toybox.lvl;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/*
 * Forwards license check results to overridable callbacks
 */
public class LicenseCheckHandler {

    public LicenseCheckHandler() {
        
    }

    /**
     * Created once per handler, so every call to getLicenseCheckerCallback returns the same
     * object, and all its results reach this handler's overrides.
     */
    private final LicenseCheckerCallback mLicenseCheckerCallback = new LicenseCheckerCallback() {

        @Override
        public void dontAllow(int reason) {
            LicenseCheckHandler.this.onDontAllow(reason);
        }

        @Override
        public void applicationError(int errorCode) {
            LicenseCheckHandler.this.onApplicationError(errorCode);
        }

        @Override
        public void allow(int reason) {
            LicenseCheckHandler.this.onAllow(reason);
        }
    };

    public LicenseCheckerCallback getLicenseCheckerCallback() {
        return mLicenseCheckerCallback;
    }

    protected void onAllow(int reason) {
    }

    protected void onDontAllow(int reason) {
    }

    protected void onApplicationError(int errorCode) {
    }

}
