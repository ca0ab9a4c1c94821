/*
 * Holds identifiers for ad-loading performance events and metrics. The int fields are mutable
 * statics that read 0 until assigned, while EXTRA_KEY_AD_LOADED is fixed.
 */
package com.meldelix.toybox.metrics;

public abstract class ToyboxPerformanceEventMetricConstants {
  // EVENT
  public static int EVENT_AD_BURSTLY_START_SERVER_REQUEST;
  public static int EVENT_AD_BURSTLY_FINISH_SERVER_REQUEST;

  public static int EVENT_AD_LOAD_STARTED;
  public static int EVENT_AD_LOAD_COMPLETE;
  public static final String EXTRA_KEY_AD_LOADED = "adLoaded";

  // METRIC
  public static int METRIC_AD_BURSTLY_REQUEST;
  public static int METRIC_AD_LOAD_TIME;


}
