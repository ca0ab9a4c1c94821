/*
 * Callback contract for ad loading. The load events carry a property map keyed by
 * AdListenerPropertyKey, whose AdType entry holds an AdTypeProperty, per the inline note.
 */
package com.meldelix.toybox.ads;

import java.util.Map;

public interface AdListener {

    enum AdListenerPropertyKey {
        AdType, // AdTypeProperty
        AdProvider
    }

    enum AdTypeProperty {
        Interstitial,
        Banner
    }

    void onLoad(Map<AdListenerPropertyKey, Object> propertyMap);
    void onLoadFailed(Map<AdListenerPropertyKey, Object> propertyMap);
    void onLoadStarted(Map<AdListenerPropertyKey, Object> propertyMap);
    void onPrecache();

}
