/*
 * Implements every Burstly ad listener callback with an empty body, so a subclass overrides only
 * the events it cares about.
 */
package com.meldelix.toybox.ads;

import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.IBurstlyAdListener;

public class BaseBurstlyAdListener implements IBurstlyAdListener {


    /**
     * None of these methods forwards, records or rethrows anything, so any event a subclass does
     * not override is dropped.
     */
    @Override
    public void startRequestToServer() {

    }

    @Override
    public void finishRequestToServer() {

    }

    @Override
    public void attemptingToLoad(String network) {

    }

    /**
     * Gets the network name and whether the loaded ad is an interstitial, both ignored here.
     */
    @Override
    public void didLoad(String network, boolean isInterstitial) {

    }

    @Override
    public void failedToDisplayAds() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void adNetworkWasClicked(String network) {

    }

    @Override
    public void adNetworkPresentFullScreen(String network) {

    }

    @Override
    public void adNetworkDismissFullScreen(String network) {

    }

    @Override
    public void requestThrottled(int timeInMsec) {

    }

    @Override
    public void onExpand(boolean fullscreen) {

    }

    @Override
    public void onCollapse() {

    }

    @Override
    public void failedToLoad(String network) {

    }

    @Override
    public void viewDidChangeSize(AdSize adSize, AdSize adSize1) {

    }

    @Override
    public void didPrecacheAd(String network) {

    }
}
