/*
 * Groups message codes, timing values and analytics labels for the ad code. As interface fields
 * they are implicitly public, static and final.
 */
package com.meldelix.toybox.ads;

public interface AdConstants {

    int UPDATE_BANNER_AD = 600;
    int VERIFY_INTERSTIAL = 602;
    int DID_LOAD_INTERSTITIAL = 604;
    int DID_LOAD_NO_INTERSTITIAL = 605;
    long AD_TIME_OUT_LENGTH = 5000;
    int BANNER_AD_REFRES_RATE = 40000;

    public static final String ANALYTICS_ADVERTISING_PROVIDER = "Provider";
    public static final String ANALYTICS_ADVERTISING_INTERSTITIAL_FILLED = "advertising: interstial: filled";
    public static final String ANALYTICS_ADVERTISING_INTERSTITIAL_NOT_FILLED = "advertising: interstial: not_filled";

}
