/*
 * Shows one interstitial ad screen. It takes an AdConfig from the Intent, gets an AdView from
 * DefaultAdManager with itself as the listener, and either requests a new ad or shows one already
 * held. Listener callbacks and a timeout post messages to AdHandler, and only that handler reveals
 * the Continue button and the ad. The back key works only while Continue is visible. Continue, or
 * any resume after an ad counts as filled, ends the screen through quit, which logs whether the ad
 * was filled and which provider served it.
 */
package com.meldelix.toybox.ads.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.meldelix.toybox.R;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ads.AdConfig;
import com.meldelix.toybox.ads.AdConstants;
import com.meldelix.toybox.ads.AdListener;
import com.meldelix.toybox.ads.DefaultAdManager;
import com.meldelix.toybox.base.BaseActivity;
import com.meldelix.toybox.metrics.ToyboxPerformanceEventMetricConstants;

import java.util.HashMap;
import java.util.Map;

public class AdActivity extends BaseActivity implements AdListener {
    private static final String LOG_TAG = AdActivity.class.getSimpleName();

    private AdView mAdView;

    private Button mContinue;

    private ProgressBar mProgressBar;

    /**
     * Written only by setContinueButtonHidden, so back works exactly while Continue is visible.
     */
    private boolean mBackAllowed;

    /**
     * Set in onLoadStarted. It stays null if that callback never runs, and quit then logs a null
     * provider.
     */
    private String mAdProvider;
    private boolean mAdFilled;
    private boolean mAdLoading;
    private AdConfig mAdConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tbox_ad_interstitial);

        mAdFilled = false;

        mAdConfig = getIntent().getParcelableExtra("AdConfig");

        boolean forceRefresh = getIntent().getBooleanExtra("forceRefresh", false);

        // This activity is passed as the listener, so onLoadStarted, onLoad and onLoadFailed below
        // receive the results of requestAd.
        mAdView = DefaultAdManager.getInstance().getInterstitialAd(this, mAdConfig, this, false);
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.interstitial_ad_container);
        adContainer.addView(mAdView);

        // The ad stays hidden behind the progress bar until a banner load or the timeout message
        // reveals it.
        setAdViewHidden(true);

        mContinue = (Button) findViewById(R.id.btn_continue);
        mContinue.setOnClickListener(mContinueClickListener);
        setContinueButtonHidden(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        setLoadingIconHidden(false);
   
        // Set a timer in case the desired Ad isn't loaded in time
        AdHandler.sendEmptyMessageDelayed(AdConstants.VERIFY_INTERSTIAL, AdConstants.AD_TIME_OUT_LENGTH); // Five second idle time

        // An ad already in hand is shown at once and marked filled through DID_LOAD_INTERSTITIAL,
        // without a new request.
        if (mAdView.shouldRequestAd() || forceRefresh) {
            // Nothing here waits for the result; the listener callbacks post the outcome to
            // AdHandler.
            mAdView.requestAd();
        } else {
            setAdViewHidden(false);
            setLoadingIconHidden(true);
            // DID_LOAD_INTERSTITIAL only sets mAdFilled, so Continue here still waits for the timeout.
            AdHandler.sendEmptyMessage(AdConstants.DID_LOAD_INTERSTITIAL);
        }
    }

    @Override
    public void onPrecache() {
        // We should not get to this point!
    }

    @Override
    protected void onDestroy() {
        // Detaches the view before teardown. The view came from DefaultAdManager and was not built
        // by this activity.
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.interstitial_ad_container);
        adContainer.removeView(mAdView);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Forwards pause to the ad view so the provider can pause too; onResume forwards the
        // matching show call.
        mAdView.onHideActivity();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.onShowActivity();

        // Once a load has marked the ad filled, any later resume closes the screen and logs it as
        // filled.
        if (mAdFilled) {
            quit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while the loading state hides Continue.
        if (mBackAllowed) {
            super.onBackPressed();
        }
    }

    private void quit() {
        HashMap<String, String> eventParameters = new HashMap<String, String>();
        eventParameters.put("Provider", mAdProvider);
        // The event name follows mAdFilled. A timeout with no load logs not_filled, and any load
        // message logs filled.
        Toybox.getAnalyticsManager().logEvent(mAdFilled ? "advertising: interstial: filled" : "advertising: interstial: not_filled", eventParameters);
        finish();
    }

    private void setAdViewHidden(boolean hidden) {
        mAdView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setContinueButtonHidden(boolean hidden) {
        // Ties back-key handling to the button, so the two are always shown or hidden together.
        mBackAllowed = !hidden;
        mContinue.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setLoadingIconHidden(boolean hidden) {
        mProgressBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private final View.OnClickListener mContinueClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            quit();
        }
    };

    /**
     * Created during activity construction, so it uses the main thread's looper and every UI
     * change below runs on the UI thread.
     */
    public final Handler AdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Only marks the ad as filled and leaves the screen as it is. Continue still appears
            // only when VERIFY_INTERSTIAL fires.
            case AdConstants.DID_LOAD_INTERSTITIAL:
                // Modal Type (Interstitial)
                mAdLoading = false;
                mAdFilled = true;
                break;
            // A banner shows at once: Continue, the ad view and the end of the spinner all happen
            // together, without waiting for the timeout.
            case AdConstants.DID_LOAD_NO_INTERSTITIAL:
                // Banner Type
                mAdLoading = false;
                mAdFilled = true;

                setContinueButtonHidden(false);
                setLoadingIconHidden(true);
                setAdViewHidden(false);

                break;
            // The timeout path reveals Continue and the ad view whatever happened, but it leaves
            // mAdFilled unchanged. With no load at all, quit then logs not_filled.
            case AdConstants.VERIFY_INTERSTIAL:
                setContinueButtonHidden(false);
                setAdViewHidden(false);
                setLoadingIconHidden(true);
                break;
            }
        }
    };

    @Override
    public boolean allowInterstitialPrecache() {
        return false;
    }

    @Override
    public void onLoad(Map<AdListenerPropertyKey, Object> properties) {
        Toybox.getPerformanceMetricManager().onEvent(this, ToyboxPerformanceEventMetricConstants.EVENT_AD_LOAD_COMPLETE, "adLoaded", "adLoaded");

        String adProvider = (String) properties.get(AdListener.AdListenerPropertyKey.AdProvider);
        AdListener.AdTypeProperty adType = (AdListener.AdTypeProperty) properties.get(AdListener.AdListenerPropertyKey.AdType);
        // If the provider or the type is missing, no message is posted and the screen waits for
        // the timeout.
        if (adProvider != null && adType != null) {
            // Example: an Interstitial type posts DID_LOAD_INTERSTITIAL and a Banner type posts
            // DID_LOAD_NO_INTERSTITIAL, each 100 delayed by AdHandler.
            AdHandler.sendEmptyMessageDelayed(
                    (adType == AdTypeProperty.Interstitial ? AdConstants.DID_LOAD_INTERSTITIAL : AdConstants.DID_LOAD_NO_INTERSTITIAL),
                    100
                    );
        }
    }

    @Override
    public void onLoadFailed(Map<AdListenerPropertyKey, Object> properties) {
        // Only records the metric; the properties may be null and are not read. The screen
        // recovers through the timeout.
        Toybox.getPerformanceMetricManager().onEvent(this, ToyboxPerformanceEventMetricConstants.EVENT_AD_LOAD_COMPLETE);

    }

    @Override
    public void onLoadStarted(Map<AdListenerPropertyKey, Object> properties) {
        Toybox.getPerformanceMetricManager().onEvent(this, ToyboxPerformanceEventMetricConstants.EVENT_AD_LOAD_STARTED);

        String provider = (String) properties.get(AdListener.AdListenerPropertyKey.AdProvider);
        mAdProvider = provider;
        mAdLoading = true;
    }
}
