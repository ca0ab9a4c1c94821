/*
 * Shared analytics string constants: configuration keys for the Flurry and ZTrack IDs, followed by
 * ZTrack names for categories, outcomes and timing fields. The private constructor keeps the class
 * from being instantiated, so the constants are reached only statically.
 */
package com.meldelix.toybox.analytics;

public class AnalyticsConstants {

    // Config keys
    public static final String FLURRY_ID = "FlurryId";
    public static final String ZTRACK_CLIENT_ID = "ZTrackClientId";
    public static final String ZTRACK_GAME_ID = "ZTrackGameId";

    public static final String ZT_PERF = "perf";
    public static final String ZT_ADS = "ads";
    public static final String ZT_LOAD = "load";

    public static final String ZT_SUCCEEDED = "succeeded";
    public static final String ZT_FAILED = "failed";
    public static final String ZT_SENT = "sent";
    public static final String ZT_RECEIVED = "received";
    public static final String ZT_VIEWED = "viewed";

    public static final String ZT_TOTAL_TIME = "total_time";
    public static final String ZT_NETWORK_TIME = "network_time";
    public static final String ZT_AVERAGE_NETWORK_TIME = "average_network_time";

    /**
     * Private constructor to avoid instances of this static class
     */
    private AnalyticsConstants() {
        // Nothing
    }
}
