/*
 * Stand-in for the Burstly ad SDK: the listener a BurstlyView reports to. Written from the project's callers only.
 */
package com.burstly.lib.ui;

public interface IBurstlyAdListener {
    void startRequestToServer();

    void finishRequestToServer();

    void attemptingToLoad(String provider);

    void didLoad(String provider, boolean interstitial);

    void failedToDisplayAds();

    void onShow();

    void onHide();

    void adNetworkWasClicked(String provider);

    void adNetworkPresentFullScreen(String provider);

    void adNetworkDismissFullScreen(String provider);

    void requestThrottled(int timeToWaitMS);

    void onExpand(boolean fullScreen);

    void onCollapse();

    void failedToLoad(String provider);

    void viewDidChangeSize(AdSize newSize, AdSize oldSize);

    void didPrecacheAd(String provider);
}
