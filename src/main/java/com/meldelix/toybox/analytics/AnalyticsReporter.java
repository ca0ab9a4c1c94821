package com.meldelix.toybox.analytics;

import android.content.Context;

/**
 * Implementations are added with AnalyticsManager.registerAnalyticsReporter and removed with
 * deregisterAnalyticsReporter.
 */
public interface AnalyticsReporter {

    /**
     * Allows registered reporters to send data, singular per session.
     * @param context
     */
    void reportOnceASessionData(Context context);

    /**
     * Allows registered reporters to send data, singular per session,
     * that should executed on a thread other than the calling thread.
     * @param context
     */
    void reportOnceAStartupData(Context context);


    /**
     * Allows registered reporters to send data, singular per session.
     * This method should include information that is only valid after the foreground has ended.
     * The Memory warning counter is an example of information that is only valid after the foreground has ended.
     * @param context
     */
    void reportOnceASessionEndData(Context context);
}
