/*
 * Defines two two-step event metrics and reports each completed sequence through the analytics
 * manager's ztCount. initializeKeys must run before initializeAndGetMetrics, because the event
 * lists and metric keys read the static constants it assigns, and the base class's
 * initializeAndGetMetrics keeps that order. Each report carries the connection type and the time
 * from the first to the last event of the run.
 */
package com.meldelix.toybox.metrics;

import android.content.Context;

import com.meldelix.toybox.Toybox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the ad performance event metrics
 */
public class ToyboxPerformanceEventMetricBuilder extends BasePerformanceEventMetricBuilder {
   private static final String LOG_TAG = 
      ToyboxPerformanceEventMetricBuilder.class.getSimpleName();
   
   @Override
   protected void initializeKeys() {
      // Metric keys come from a static counter, so they are 0 and 1 only if nothing else drew from
      // it first; the manager drops a metric whose key is at or beyond the number of metrics.
      ToyboxPerformanceEventMetricConstants.METRIC_AD_LOAD_TIME = 
         generateMetricKey();
      ToyboxPerformanceEventMetricConstants.METRIC_AD_BURSTLY_REQUEST = 
         generateMetricKey();

      // Event keys use a separate counter, so with fresh counters the four events are 0 through 3
      // and never collide with one another.
      ToyboxPerformanceEventMetricConstants.EVENT_AD_LOAD_STARTED = 
         generateEventKey();
      ToyboxPerformanceEventMetricConstants.EVENT_AD_LOAD_COMPLETE = 
         generateEventKey();
      ToyboxPerformanceEventMetricConstants.EVENT_AD_BURSTLY_START_SERVER_REQUEST = 
         generateEventKey();
      ToyboxPerformanceEventMetricConstants.EVENT_AD_BURSTLY_FINISH_SERVER_REQUEST = 
         generateEventKey();
   }

   @Override
   protected void initializeAndGetMetrics(List<PerformanceEventMetric> metrics) {
      // Ad load times --------
      List<Integer> events = new ArrayList<Integer>();
      // Order matters: the metric counts the complete event only after it has seen the start
      // event, and a complete event that arrives first is ignored.
      events.add(Integer.valueOf(ToyboxPerformanceEventMetricConstants.EVENT_AD_LOAD_STARTED));
      events.add(Integer.valueOf(ToyboxPerformanceEventMetricConstants.EVENT_AD_LOAD_COMPLETE));
      
      // onComplete runs on the manager's worker thread right after the second event and before the
      // metric resets, so the extras and event times still hold this run's data.
      metrics.add(new PerformanceEventMetric(ToyboxPerformanceEventMetricConstants.METRIC_AD_LOAD_TIME, events) {
         @Override
         protected void onComplete(Context context) {
            // Connection type for the report
            String connectionType = BasePerformanceEventMetricBuilder.getConnectionTypeZTrack(context);
            
            // Example: a start at 1000 ms and a completion at 1450 ms give 450.
            long timeElapsed = getTotalTimeDifference();
            
            // Success depends only on whether an event in this run supplied an extra keyed
            // adLoaded; its value is never read.
            if (getExtras().containsKey("adLoaded")) {
               Toybox.getAnalyticsManager().ztCount("perf",
                                                            "ads",
                                                            "viewed",
                                                            connectionType,
                                                            "succeeded",
                                                            String.valueOf(timeElapsed), null);
            } else {
               Toybox.getAnalyticsManager().ztCount("perf",
                                                            "ads",
                                                            "viewed",
                                                            connectionType,
                                                            "failed",
                                                            String.valueOf(timeElapsed), null);
            }
         }
      });
      
      // A new list is needed because the metric keeps the list it is given, so reusing the first
      // would change the first metric's sequence.
      events = new ArrayList<Integer>();
      events.add(Integer.valueOf(ToyboxPerformanceEventMetricConstants.EVENT_AD_BURSTLY_START_SERVER_REQUEST));
      events.add(Integer.valueOf(ToyboxPerformanceEventMetricConstants.EVENT_AD_BURSTLY_FINISH_SERVER_REQUEST));
      
      metrics.add(new PerformanceEventMetric(ToyboxPerformanceEventMetricConstants.METRIC_AD_BURSTLY_REQUEST, events) {
         @Override
         protected void onComplete(Context context) {
            // Connection type for the report
            String connectionType = BasePerformanceEventMetricBuilder.getConnectionTypeZTrack(context);
            
            // Elapsed time from the start event to the finish event, in milliseconds.
            long timeElapsed = getTotalTimeDifference();
            
            Toybox.getAnalyticsManager().ztCount("perf",
                                                         "ads",
                                                         "load",
                                                         connectionType,
                                                         "total_time",
                                                         String.valueOf(timeElapsed), null);
            
            // Network figures appear only if a matching event in this run carried them, as
            // onNetworkEvent does under these keys; data from onRemoteServiceCommandMetric goes to
            // the aggregated counters instead and is not reported here.
            Map<Object, Object> extras = getExtras();
            if (extras != null) {
               // Each figure is sent as its string form, which for a Long is its decimal digits.
               if (extras.containsKey(BasePerformanceEventMetricBuilder.EVENT_MAP_NETWORK_RECEIVED)) {
                  Toybox.getAnalyticsManager().ztCount("perf",
                                                               "ads",
                                                               "load",
                                                               connectionType,
                                                               "received",
                                                               String.valueOf(extras.get(BasePerformanceEventMetricBuilder.EVENT_MAP_NETWORK_RECEIVED)), null);
               }
               
               if (extras.containsKey(BasePerformanceEventMetricBuilder.EVENT_MAP_NETWORK_SENT)) {
                  Toybox.getAnalyticsManager().ztCount("perf",
                                                               "ads",
                                                               "load",
                                                               connectionType,
                                                               "sent",
                                                               String.valueOf(extras.get(BasePerformanceEventMetricBuilder.EVENT_MAP_NETWORK_SENT)), null);
               }
            }
         }
      });
   }
}
