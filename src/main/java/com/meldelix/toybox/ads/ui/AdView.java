/*
 * Serves as the abstract FrameLayout base for provider ad views. It holds the ad config, a
 * replaceable listener and an interstitial flag, and gives defaults for display, caching and
 * request questions that subclasses may override. Subclasses must supply the request call, the
 * uncached-display answer and the activity lifecycle hooks.
 */
package com.meldelix.toybox.ads.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.meldelix.toybox.ads.AdConfig;
import com.meldelix.toybox.ads.AdListener;

public abstract class AdView extends FrameLayout {
    private final AdConfig mAdConfig;

    /**
     * Not final: setAdListener can replace it, and it may be null. Subclasses check it before some
     * calls.
     */
    private AdListener mAdListener;

    private boolean mInterstitial;

    public AdView(Context context, AdConfig adConfig, AdListener adListener) {
        super(context);

        mAdConfig = adConfig;
        mAdListener = adListener;
    }

    public AdConfig getAdConfig() {
        return mAdConfig;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setInterstitial(boolean interstitial) {
        mInterstitial = interstitial;
    }

    public boolean isInterstitial() {
        return mInterstitial;
    }

    public boolean canDisplayAd() {
        return true;
    }

    public abstract boolean canDisplayUncachedAd();

    /**
     * By default the view claims to hold no cached ad. BurstlyAdView overrides this from its
     * state.
     */
    public boolean hasAdCached() {
        return false;
    }

    /**
     * Always true by default, so AdActivity issues a fresh requestAd unless a subclass says
     * otherwise.
     */
    public boolean shouldRequestAd() {
        return true;
    }

    /**
     * Results go back through the AdListener, not through a return value.
     */
    public abstract void requestAd();

    public abstract void onShowActivity();
    public abstract void onHideActivity();
    public abstract void onDestroy();
}
