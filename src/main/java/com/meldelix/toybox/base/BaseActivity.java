/*
 * Base screen that, when created, starts a license check and can preload an interstitial ad, then
 * shows that ad on request behind a progress dialog. The license check runs only when
 * getLicenseCheckHandler returns non-null. The ad is preloaded only when canDisplayInterstitialAd
 * and allowInterstitialPrecache are both true. One listener serves both the preloaded and the
 * on-demand ad view; it hides the dialog and, by default, finishes the activity once a requested
 * ad loads. Start and stop are reported to the analytics and performance managers, and pause,
 * resume and destroy are passed on to the ad view.
 */
package com.meldelix.toybox.base;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.util.ROT13;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ads.AdConfig;
import com.meldelix.toybox.ads.AdListener;
import com.meldelix.toybox.ads.ui.AdView;
import com.meldelix.toybox.lvl.LicenseCheckHandler;

import java.util.Map;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * This is passed through ROT13.rot13Encode before LicenseChecker gets it, so the stored text
     * is never used as-is.
     */
    private static final String MARKET_PURCHASE_PUBLIC_KEY = "ZVVOVwNAOtxduxvT9j0ONDRSNNBPND8NZVVOPtXPNDRNxWEJsqfsoJl+d2z"
            + "S68OHJ/nv3enJG7ujRlCAIgxhr2kWQoYsy18wax099OgYJqA73NGhAEz2wkIx11+JwWMg/wEMIJRxgrUhX0E+"
            + "svw37g19Dai/WhelxIWYuvlO4XZ3I5tXK8a+UbSo9gfx1+YvoBkHBFBGz+pUamz1GVCO4Tzx28mhHWrjj45XxL"
            + "BOfCc6C8TvW75jY19bTFqKeBOte0oo1NI6KJuWQrDDM9rEyROaWhniERpNbVoKXExTBuCYywV3036DJbdWbimlv"
            + "ZjK0U4zg5CWxtdgRCRle/daIPbn3NqCv+yjloMOd4webvCpOy0yR4B35gIaYEUBBl8XxjVQNDNO";
    /**
     * Salt for the AES-based part of the license policy, used together with the package name and
     * the device id built in onCreate.
     */
    private static final byte[] LVL_SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private LicenseChecker mLicenseChecker = null;
    private AdView mInterstitialAdView = null;
    /**
     * Created by the first displayInterstitialAd call and reused after that; while it is non-null,
     * a loaded ad can finish the activity.
     */
    private ProgressDialog mAdDialog = null;

    private final AdListener mInterstitialAdListener = new AdListener() {
        @Override
        public void onPrecache() {
        }

        @Override
        public void onLoadStarted(final Map<AdListenerPropertyKey, Object> metaData) {
        }

        @Override
        public void onLoad(final Map<AdListenerPropertyKey, Object> metaData) {
            // The dialog exists only after displayInterstitialAd has run, so a preload that
            // completes before any request neither hides anything nor finishes the activity.
            if (mAdDialog != null) {
                mAdDialog.hide();
                if (BaseActivity.this.shouldFinishOnInterstitialDisplay()) {
                    BaseActivity.this.finish();
                }
            }
        }

        @Override
        public void onLoadFailed(final Map<AdListenerPropertyKey, Object> metaData) {
            if (mAdDialog != null) {
                mAdDialog.hide();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for licensing
        final LicenseCheckHandler licenseCallback = this.getLicenseCheckHandler();
        if (licenseCallback != null) {
            // The device id is ANDROID_ID followed by the telephony device id, each added only
            // when it is available; READ_PHONE_STATE is checked first so that getDeviceId is never
            // called without it.
            final StringBuilder deviceIdBuilder = new StringBuilder();
            String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                deviceIdBuilder.append(androidId);
            }

            PackageManager pm = this.getPackageManager();
            int perm = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, this.getPackageName());
            if (perm == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                String tmDevice = telephonyManager.getDeviceId();
                if (tmDevice != null) {
                    deviceIdBuilder.append(tmDevice);
                }
            }
            mLicenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(
                    LVL_SALT, this.getPackageName(), deviceIdBuilder.toString())), ROT13
                    .rot13Encode(MARKET_PURCHASE_PUBLIC_KEY));

            mLicenseChecker.checkAccess(licenseCallback.getLicenseCheckerCallback());
        }

        // Preloading here needs both flags; otherwise displayInterstitialAd creates the view
        // later, with precache off.
        if (this.canDisplayInterstitialAd() && this.allowInterstitialPrecache()) {
            mInterstitialAdView = Toybox.getAdManager().getInterstitialAd(this, this.getInterstitialAdConfig(), mInterstitialAdListener,
                    this.allowInterstitialPrecache());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Toybox.getAnalyticsManager().onStart(this);
        Toybox.getPerformanceMetricManager().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Toybox.getAnalyticsManager().onStop(this);
        Toybox.getPerformanceMetricManager().onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toybox.getAnalyticsManager().ztSessionStatCounterIncrementMemoryWarning();
    }

    @Override
    protected void onDestroy() {
        // The license checker, dialog and ad view are released before super.onDestroy; the dialog
        // is nulled so that later listener callbacks skip it.
        if (mLicenseChecker != null) {
            mLicenseChecker.onDestroy();
        }

        if (mAdDialog != null) {
            mAdDialog.dismiss();
            mAdDialog = null;
        }
        
        if (mInterstitialAdView != null) {
            mInterstitialAdView.onDestroy();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // The ad view is told it is hidden before the activity pauses, and is shown again only
        // after super.onResume returns.
        if (mInterstitialAdView != null) {
            mInterstitialAdView.onHideActivity();
        }
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mInterstitialAdView != null) {
            mInterstitialAdView.onShowActivity();
        }
    }
    
    /**
     * Subclasses should override this method to return a LicenseCheckHandler object they would like used for license checks. Returning null will
     * cause no license check to be done.
     */
    protected LicenseCheckHandler getLicenseCheckHandler() {
        // The default is non-null, so every subclass runs a license check unless it overrides this
        // method to return null.
        return new LicenseCheckHandler();
    }

    public boolean canDisplayInterstitialAd() {
        // The default of false turns off both preloading in onCreate and displayInterstitialAd.
        return false;
    }

    public abstract boolean allowInterstitialPrecache();

    public AdConfig getInterstitialAdConfig() {
        return null;
    }

    public void displayInterstitialAd() {
        if (this.canDisplayInterstitialAd()) {
            if (mInterstitialAdView == null) {
                mInterstitialAdView = Toybox.getAdManager()
                        .getInterstitialAd(this, this.getInterstitialAdConfig(), mInterstitialAdListener, false);
            }
            
            if (mAdDialog == null) {
                // The dialog has no title and stays up until the listener hides it on a load or a
                // failed load; a hidden dialog is shown again on later calls.
                mAdDialog = ProgressDialog.show(this, "", "Loading...");
            } else {
                mAdDialog.show();
            }

            Toybox.getAdManager().displayInterstitial(mInterstitialAdView);
        }
    }
    
    /**
     * The listener checks this after a requested ad loads; true finishes this activity at that
     * point.
     */
    public boolean shouldFinishOnInterstitialDisplay() { return true; }
}
