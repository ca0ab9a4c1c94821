/*
 * Defines how ads are made and shown: init first, then get a banner or interstitial view for a
 * config and listener, or show an interstitial directly. The two extra keys name the intent values
 * used when an interstitial is shown through an activity.
 */
package com.meldelix.toybox.ads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.toybox.ads.ui.AdView;

public interface AdManager {

    String INTENT_EXTRA_KEY_AD_CONFIG = "AdConfig";
    String INTENT_EXTRA_KEY_FORCE_REFRESH = "forceRefresh";

    void init(Context context);
    AdView getBannerAd(Context context, AdConfig adConfig, AdListener adListener);
    AdView getInterstitialAd(Context context, AdConfig adConfig, AdListener adListener, boolean precached);

    void displayInterstitial(final Activity activity, final AdConfig adConfig, final AdListener adListener);
    void displayInterstitial(final Activity activity, final AdConfig adConfig, final AdListener adListener, final int requestCode);
    void displayInterstitial(final AdView adView);

    void resetCachedMoPubAdView();
}
