/*
 * Wraps a Burstly BurstlyView as an AdView and turns Burstly listener callbacks into AdListener
 * calls, performance metrics and click counts. A small State machine records progress: requestAd
 * moves to Retrieving and didLoad to Showing. Failures and throttling reset to Idle, and
 * precaching goes through Caching to Cached. Byte and time baselines taken in startRequestToServer
 * are turned into deltas when a request finishes with didLoad or failedToDisplayAds. The config's
 * view id decides whether the ad is an interstitial, and only banners are added to this layout.
 */
package com.meldelix.toybox.ads.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.burstly.lib.BurstlySdk;
import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;
import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.burstly.lib.util.LoggerExt;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ads.AdListener;
import com.meldelix.toybox.ads.AdListener.AdListenerPropertyKey;
import com.meldelix.toybox.ads.AdListener.AdTypeProperty;
import com.meldelix.toybox.ads.burstly.BurstlyAdConfig;
import com.meldelix.toybox.ads.burstly.BurstlyDecorator;
import com.meldelix.toybox.metrics.ToyboxPerformanceEventMetricConstants;

import java.util.HashMap;
import java.util.Map;

public class BurstlyAdView extends AdView implements IBurstlyAdListener {
    private static final String LOG_TAG = BurstlyAdView.class.getSimpleName();

    /**
     * Retrieving marks a direct request, so only that state reports failures to the listener.
     * Cached is the only state in which hasAdCached can return true.
     */
    protected static enum State {Idle, Caching, Cached, Retrieving, Showing};

    private final BurstlyView mAdView;

    private State mState;

    /**
     * When true, the view starts a new precache after a display failure, after a throttle wait and
     * on each activity show.
     */
    private boolean mShouldPrecache;

    /**
     * Kept apart from the base class config. setBurstlyAdConfig replaces only this copy, so
     * requestAd uses new targeting while getAdConfig still returns the constructor's config.
     */
    private BurstlyAdConfig mAdConfig;

    /**
     * These baselines are set in startRequestToServer. A finish callback without that call reports
     * totals measured from zero.
     */
    private long mBytesSentStart;
    private long mBytesReceivedStart;
    private long mDataDurationStart;

    public BurstlyAdView(Context context, BurstlyAdConfig adConfig, AdListener adListener, boolean shouldPrecache) {
        super(context, adConfig, adListener);

        mShouldPrecache = shouldPrecache;
        mAdConfig = adConfig;

        if (!(context instanceof Activity)) {
            throw new IllegalStateException("BurstlyView requires that an Activity be passed in place of the context");
        }

        if (adConfig.getBurstlyViewId().equals("activityinterstitial")) {
            setInterstitial(true);
        } else {
            setInterstitial(false);
        }

        //Burstly initialization
        if (!BurstlySdk.wasInit()) {
            BurstlySdk.init(context);
            BurstlyFullscreenActivity.addDecorator("burstlyImage", new BurstlyDecorator());
            LoggerExt.setLogLevel(7);
        }

        mState = State.Idle;

        mAdView = new BurstlyView(context);
        mAdView.setPublisherId(adConfig.getPublisherId());
        mAdView.setZoneId(adConfig.getZoneId());
        mAdView.setBurstlyViewId(adConfig.getBurstlyViewId());
        mAdView.setBurstlyAdListener(this);

        // An interstitial BurstlyView is never added as a child here. Only a banner gets
        // full-width layout and a default session life.
        if (!isInterstitial()) {
            mAdView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this.addView(mAdView);

            mAdView.setDefaultSessionLife(adConfig.getDefaultSessionLife());
        }
    }

    public void setBurstlyAdConfig(BurstlyAdConfig adConfig) {
        mAdConfig = adConfig;
    }

    @Override
    public void requestAd() {
        String pts = mAdConfig.getPubTargetingParams();
        // A null value leaves whatever the BurstlyView already had. It does not clear the previous
        // targeting.
        if (pts != null) {
            mAdView.setPubTargetingParams(pts);
        }
        String crp = mAdConfig.getCrParams();
        if (crp != null) {
            mAdView.setCrParms(crp);
        }

        // The state is set before sending, so failedToDisplayAds and requestThrottled see
        // Retrieving and notify the listener.
        mState = State.Retrieving;
        if (isInterstitial()) {
            mAdView.sendRequestForAd(15000);
        } else {
            mAdView.sendRequestForAd();
        }
    }

    @Override
    public boolean hasAdCached() {
        // Being in the Cached state is not enough. An expired cached ad counts as none.
        return mState == State.Cached && !mAdView.isCachedAdExpired();
    }

    //IBurstlyAdListener methods
    @Override
    public void adNetworkDismissFullScreen(String arg0) {
    }

    @Override
    public void adNetworkPresentFullScreen(String arg0) {
    }

    @Override
    public void adNetworkWasClicked(String arg0) {
        //A interstitial/fullscreen/expandable is being clicked
        if (isInterstitial()) {
            Toybox.getAnalyticsManager().ztCount("ads", "interstitial", "burstly", "clicked", null, "1", null);
        } else {
            Toybox.getAnalyticsManager().ztCount("ads", "banner", "burstly", "clicked", null, "1", null);
        }
    }

    @Override
    public void attemptingToLoad(String provider) {
        Map<AdListenerPropertyKey, Object> properties = new HashMap<AdListenerPropertyKey, Object>();
        properties.put(AdListenerPropertyKey.AdProvider, provider);

        getAdListener().onLoadStarted(properties);
    }

    @Override
    public void failedToDisplayAds() {
        Toybox.getPerformanceMetricManager().onNetworkEvent(getContext(),
                ToyboxPerformanceEventMetricConstants.EVENT_AD_BURSTLY_FINISH_SERVER_REQUEST,
                Toybox.getPerformanceMetricManager().getTotalBytesReceived() - mBytesReceivedStart,
                Toybox.getPerformanceMetricManager().getTotalBytesSent() - mBytesSentStart,
                System.currentTimeMillis() - mDataDurationStart
                );

        //This will be called after we precache otherwise.
        if (mState == State.Retrieving) {
            AdListener adListener = getAdListener();
            if (adListener != null) {
                // Passes null properties. AdActivity.onLoadFailed does not read them.
                getAdListener().onLoadFailed(null);
            }
        }

        // After any display failure the view goes back to Idle, or straight to Caching with a new
        // precache when precaching is enabled.
        mState = State.Idle;
        if (mShouldPrecache) {
            mState = State.Caching;
            mAdView.precacheAd();
        }
    }

    @Override
    public void failedToLoad(String provider) {
        Map<AdListenerPropertyKey, Object> properties = new HashMap<AdListenerPropertyKey, Object>();
        properties.put(AdListenerPropertyKey.AdProvider, provider);

        // Reports each provider's failure whatever the current state, unlike the Retrieving-only
        // failure paths.
        AdListener adListener = getAdListener();
        if (adListener != null) {
            getAdListener().onLoadFailed(properties);
        }
    }

    @Override
    public void finishRequestToServer() {
    }

    @Override
    public void didLoad(String provider, boolean interstitial) {
        // Showing ends the Retrieving phase, so later failure callbacks no longer call
        // onLoadFailed.
        mState = State.Showing;

        Toybox.getPerformanceMetricManager().onNetworkEvent(getContext(),
                ToyboxPerformanceEventMetricConstants.EVENT_AD_BURSTLY_FINISH_SERVER_REQUEST,
                Toybox.getPerformanceMetricManager().getTotalBytesReceived() - mBytesReceivedStart,
                Toybox.getPerformanceMetricManager().getTotalBytesSent() - mBytesSentStart,
                System.currentTimeMillis() - mDataDurationStart
                );

        Map<AdListenerPropertyKey, Object> properties = new HashMap<AdListenerPropertyKey, Object>();
        properties.put(AdListenerPropertyKey.AdProvider, provider);
        properties.put(AdListenerPropertyKey.AdType, (interstitial ? AdTypeProperty.Interstitial : AdTypeProperty.Banner));

        // AdActivity.onLoad maps the AdType entry to its interstitial or banner message.
        getAdListener().onLoad(properties);
    }

    @Override
    public void didPrecacheAd(String arg0) {
        // hasAdCached stays true until Burstly marks this cached ad expired or the state changes.
        mState = State.Cached;

        AdListener adListener = getAdListener();
        if (adListener != null) {
            getAdListener().onPrecache();
        }
    }

    @Override
    public void onCollapse() {
    }

    @Override
    public void onExpand(boolean arg0) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void requestThrottled(int timeToWaitMS) {
        //This will be called after we precache otherwise.
        if (mState == State.Retrieving) {
            AdListener adListener = getAdListener();
            if (adListener != null) {
                getAdListener().onLoadFailed(null);
            }
        }

        mState = State.Idle;
        if (mShouldPrecache) {
            // Attempt to precache the ad after the throttling time is over
            Handler precacheDelay = new Handler(Looper.getMainLooper());
            precacheDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A request or precache started during the wait takes priority. For example,
                    // with timeToWaitMS 3000 and a requestAd at 1000 ms, the state is Retrieving
                    // when this runs, so no precache starts.
                    if (mState == State.Idle) {
                        mState = State.Caching;
                        mAdView.precacheAd();
                    }
                }
            }, timeToWaitMS);
        }
    }

    @Override
    public void startRequestToServer() {
        // These baselines are read back in didLoad and failedToDisplayAds to report the bytes and
        // time of one server request.
        mBytesSentStart = Toybox.getPerformanceMetricManager().getTotalBytesSent();
        mBytesReceivedStart = Toybox.getPerformanceMetricManager().getTotalBytesReceived();
        mDataDurationStart = System.currentTimeMillis();

        Toybox.getPerformanceMetricManager().onEvent(getContext(),
                ToyboxPerformanceEventMetricConstants.EVENT_AD_BURSTLY_START_SERVER_REQUEST
                );
    }

    @Override
    public void viewDidChangeSize(AdSize arg0, AdSize arg1) {

    }

    @Override
    public void onHideActivity() {
        mAdView.onHideActivity();
    }

    @Override
    public void onShowActivity() {
        mAdView.onShowActivity();

        if (mShouldPrecache) {
            // Every state except Cached, including Retrieving and Showing, is replaced by Caching,
            // and a precache starts.
            if (mState != State.Cached) {
                mState = State.Caching;
                mAdView.precacheAd();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the wrapped BurstlyView. Nothing here resets mState.
        mAdView.destroy();
    }

    @Override
    public boolean canDisplayUncachedAd() {
        return true;
    }
}
