package com.meldelix.toybox.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stubbed out helper class to help with building up metrics for the simpler setters in the code.
 * Please override and implement the initializeKeys() assigning values to each of your PerformanceMetric's keys. The
 * use of generateEventKey() is recommended.
 */
public abstract class BasePerformanceFPSMetricBuilder {
   
   /**
    * Static and never reset, so keys count up across every builder instance. The first key is 0,
    * which is the index the manager stores the metric at.
    */
   private static int mKeyIndexer = 0;
   
   /**
    * Generates a key for you, so that you don't have to fumble with the indexing. 
    * @return
    */
   protected final static int generateEventKey() {
      return mKeyIndexer++;
   }
   
   public BasePerformanceFPSMetricBuilder() {
      
   }
   
   /**
    * Initializes the metrics to be stored.
    * At the end, this will trigger initializeAndGetMetrics() to create individual metrics.
    * @return
    */
   public List<PerformanceFPSMetric> initializeAndGetMetrics() {
      // Keys must be assigned before the metrics are built, because the metrics take their key at
      // construction.
      initializeKeys();
      List<PerformanceFPSMetric> metrics = new ArrayList<PerformanceFPSMetric>();
      initializeAndGetMetrics(metrics);
      return metrics;
   }
   
   /**
    * Goes through and assigns all keys for each sequence that is desired to be recorded.
    */
   protected abstract void initializeKeys();
   
   /**
    * Where you need to create an array for each performance metric to be tracked. 
    * @param metrics List<PerformanceFPSMetric> 
    */
   protected abstract void initializeAndGetMetrics(List<PerformanceFPSMetric> metrics);
      
}
