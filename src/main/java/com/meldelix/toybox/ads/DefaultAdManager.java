/*
 * Creates and shows ads for the Burstly and MoPub providers behind one shared instance. Banners
 * and Burstly interstitials get a new view on each call. MoPub interstitials reuse one cached view
 * until resetCachedMoPubAdView destroys it. Showing an interstitial either requests a Burstly ad
 * in place or starts AdActivity with the config in the intent.
 */
package com.meldelix.toybox.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meldelix.toybox.ads.burstly.BurstlyAdConfig;
import com.meldelix.toybox.ads.mopub.MoPubAdConfig;
import com.meldelix.toybox.ads.ui.AdActivity;
import com.meldelix.toybox.ads.ui.AdView;
import com.meldelix.toybox.ads.ui.BurstlyAdView;
import com.meldelix.toybox.ads.ui.MoPubAdView;

public class DefaultAdManager implements AdManager {

    private static final String LOG_TAG = DefaultAdManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object without
     * any locking.
     */
    private static final DefaultAdManager sSingleton = new DefaultAdManager();

    public static DefaultAdManager getInstance() {
        return sSingleton;
    }
    
    /**
     * The single MoPub interstitial view kept across calls. Both getInterstitialAd and
     * displayInterstitial read it, and only resetCachedMoPubAdView clears it.
     */
    private AdView mMoPubInterstitialCachedAdView;

    private DefaultAdManager() {
    }

    /**
     * Empty: nothing needs to run before the other methods can be used.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public void displayInterstitial(final Activity activity, final AdConfig adConfig, final AdListener adListener) {
        // A request code of -1 fails the >= 0 test below, so the activity is started without
        // expecting a result.
        displayInterstitial(activity, adConfig, adListener, -1);
    }

    @Override
    public void displayInterstitial(Activity activity, AdConfig adConfig, AdListener adListener, int requestCode) {
        // Burstly interstitials skip AdActivity: a new, non-precached view is built and asked for
        // an ad straight away, and requestCode is ignored.
        if (adConfig instanceof BurstlyAdConfig) {
            final BurstlyAdView adView = (BurstlyAdView) getInterstitialAd(activity, adConfig, adListener, false);
            adView.requestAd();
        }
        else {
            final Intent i = new Intent(activity, AdActivity.class);
            i.putExtra(INTENT_EXTRA_KEY_AD_CONFIG, adConfig);
            // Forces a refresh only for MoPub, when a cached view exists and it reports it should
            // not precache. With no cached view, the extra is left out.
            if (adConfig instanceof MoPubAdConfig &&
                mMoPubInterstitialCachedAdView != null &&
                !((MoPubAdView)mMoPubInterstitialCachedAdView).shouldPrecache()) {
                i.putExtra(INTENT_EXTRA_KEY_FORCE_REFRESH, true);
            }
            if (requestCode >= 0) {
                activity.startActivityForResult(i, requestCode);
            }
            else {
                activity.startActivity(i);    
            }
        }
    }

    @Override
    public void displayInterstitial(AdView adView) {
        adView.requestAd();
    }

    @Override
    public AdView getBannerAd(Context context, AdConfig adConfig, AdListener adListener) {
        AdView adView = null;
        // For Burstly, the caller's config object is changed in place: its view id becomes the
        // banner id and its session life becomes 30, and those values stay on it afterwards.
        switch (adConfig.getAdProvider()) {
            case Burstly:
                ((BurstlyAdConfig)adConfig).setBurstlyViewId(BurstlyAdConfig.BANNER);
                ((BurstlyAdConfig)adConfig).setDefaultSessionLife(30);
                adView = new BurstlyAdView(context, ((BurstlyAdConfig) adConfig), adListener, false);
            break;
            case MoPub:
                adView = new MoPubAdView(context, (MoPubAdConfig) adConfig, adListener, false, false);
            break;
            // A provider with no case here leaves adView null, so callers must handle a null
            // banner.
            default:
        }
        return adView;
    }

    @Override
    public AdView getInterstitialAd(Context context, AdConfig adConfig, AdListener adListener, boolean precached) {
        AdView adView = null;
        switch (adConfig.getAdProvider()) {
            case Burstly:
                ((BurstlyAdConfig)adConfig).setBurstlyViewId(BurstlyAdConfig.INTERSTITIAL);
                adView = new BurstlyAdView(context, ((BurstlyAdConfig) adConfig), adListener, precached);
            break;
            case MoPub:
                // The first MoPub call builds the view. Later calls return the same view and
                // ignore their own config, listener and precached flag until it is reset.
                if (mMoPubInterstitialCachedAdView == null) {
                    mMoPubInterstitialCachedAdView = new MoPubAdView(context, (MoPubAdConfig) adConfig, adListener, true, precached);
                }
                adView = mMoPubInterstitialCachedAdView;                    
            break;
            default:
        }
        return adView;
    }

    @Override
    public void resetCachedMoPubAdView() {
        // Destroys the cached view before dropping it, so the next MoPub interstitial request
        // builds a fresh one. Calling this with nothing cached does nothing.
        if (mMoPubInterstitialCachedAdView != null) {
            mMoPubInterstitialCachedAdView.onDestroy();
            mMoPubInterstitialCachedAdView = null;
        }
    }
}
