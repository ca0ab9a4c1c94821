/*
 * Stand-in for the Greystripe ad SDK: the listener an ad view reports to. Written from the project's callers only.
 */
package com.greystripe.sdk;

public interface GSAdListener {
    void onAdCollapse(GSAd ad);

    void onAdDismissal(GSAd ad);

    void onAdExpansion(GSAd ad);

    void onAdClickthrough(GSAd ad);

    void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);

    void onFetchedAd(GSAd ad);
}
