/*
 * Defines the analytics API the rest of the app calls. Callers run init with a context, an
 * optional detailer and any mix of configs, then use the onStart and onStop lifecycle hooks. The
 * API also offers generic event logging and ZTrack calls that count, sample, socialize, message
 * and associate under a kingdom, phylum, class, family and genus hierarchy. Reporters can be
 * registered to contribute data, and per-session counters and timings can be accumulated. As the
 * init contract states, no other method should be called until init completes.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;

import java.util.Map;

public interface AnalyticsManager {

    /**
     * This method initializes the analytics manager, other methods should not be called until after this one completes
     *
     * @param context
     * @param analyticsDetailer can be null if the game does not yet have an analytics detailer
     * @param configs any combination of AnalyticsConfig objects, the manager will parse these to figure out what needs to be initialized
     */
    void init(final Context context, final AnalyticsDetailer analyticsDetailer, final AnalyticsConfig... configs);
    void onStart(Context context);
    void onStop(Context context);
    void setVerbose(final boolean verbose);
    void visitAnalyticsLink(final String url);
    void logEvent(final String eventName);
    void logEvent(final String eventName, final String... keyValueArgs);
    void logEvent(final String eventName, final Map<String, String> args);
    int getZtrackClientId();
    int getZtrackGameId();
    void ztInstallWithUid(String uid, boolean urlEncoded);
    void ztVisitWithUid(String uid, boolean urlEncoded);
    void ztCount(String uid,
                 String counterName,
                 String kingdom,
                 String phylum,
                 String clazz,
                 String family,
                 String genus,
                 String value,
                 boolean urlEncoded);
    /**
     * The two overloads with a milestone take no uid; the longer one adds the urlEncoded flag.
     */
    void ztCount(String counterName,
                 String kingdom,
                 String phylum,
                 String clazz,
                 String family,
                 String value,
                 String milestone);
    void ztCount(String counterName,
                 String kingdom,
                 String phylum,
                 String clazz,
                 String family,
                 String value,
                 String milestone,
                 boolean urlEncoded);
    /**
     * Same fields as the seven-argument ztCount, plus an int sample rate.
     */
    void ztSampledCount(String counterName,
                        String kingdom,
                        String phylum,
                        String clazz,
                        String family,
                        String value,
                        String milestone,
                        int sampleRate);
    void ztSocialWithUid(String uid, String value, String targetUid, boolean urlEncoded);
    void ztMessageFromUid(String uid, String value, String targetUid, String kingdom, String phylum, boolean urlEncoded);
    void ztMessageFromUid(String uid, String value, String targetUid, String kingdom, String phylum, String clazz, String family, boolean urlEncoded);
    void ztAssociateWithUid(String uid, String value, String accountType, String kingdom, String phylum, String clazz, boolean urlEncoded);
    void ztAssociateWithUid(String uid, String value, String accountType);
    /**
     * A registered reporter supplies the once-per-session, once-per-startup and session-end hooks
     * declared by AnalyticsReporter.
     */
    void registerAnalyticsReporter(AnalyticsReporter reporter);
    void deregisterAnalyticsReporter(AnalyticsReporter reporter);
    void ztSessionStatCounterIncrement(String counter);
    void ztSessionStatCounterIncrementMemoryWarning();
    /**
     * The timing is a boxed Long, so callers can pass null at compile time.
     */
    void ztSessionStatTimingAdd(String name, Long timing);
    int sessionRandomNegative();

}
