/*
 * Holds per-backend analytics settings: an ID for Flurry, and a client ID, game ID and server URL
 * for ZTrack.
 */
package com.meldelix.toybox.analytics;

public abstract class AnalyticsConfig {

    public static class FlurryAnalyticsConfig extends AnalyticsConfig {
        public String flurryId;
    }

    public static class ZTrackAnalyticsConfig extends AnalyticsConfig {
        public int zTrackClientId;
        public int zTrackGameId;
        public String zTrackServerUrl;
    }
}
