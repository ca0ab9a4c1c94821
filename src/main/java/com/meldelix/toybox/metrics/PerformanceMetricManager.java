package com.meldelix.toybox.metrics;

import android.content.Context;

import java.util.Map;

/**
 * Interface for a PerformanceMetricManager
 */
public interface PerformanceMetricManager {
   
   /**
    * Increments the session counter
    */
   public void onStart();
   
   /**
    * Decrements the session counter
    */
   public void onStop();
   
   /*
    * Loads and caches the UID for the application 
    * @param Context c
    */
   public void initializeTrafficStats(Context c);
   
   /**
    * Retrieves the total bytes sent by the application's UID
    * @return long
    */
   public long getTotalBytesSent();
   
   /**
    * Retrieves the total bytes received by the application's UID
    * @return long
    */
   public long getTotalBytesReceived();
   
   /**
    * Builds the event metrics and registers them
    * @param helper
    */
   public void initializeEventMetrics(BasePerformanceEventMetricBuilder helper);
   
   /**
    * Builds the FPS metrics and registers them
    * @param helper
    */
   public void initializeFPSMetrics(BasePerformanceFPSMetricBuilder helper);
   
   /**
    * Passes the network data on to the event metrics
    * @param duration long
    * @param bytesSent long
    * @param bytesReceived long
    */
   public void onRemoteServiceCommandMetric(final long duration, final long bytesSent, final long bytesReceived);
   
   /**
    * @param event int
    */
   public void onEvent(Context context, int event);
   
   /**
    * @param event int
    * @param key Object
    * @param value Object
    */
   public void onEvent(Context context, int event, Object key, Object value);
   
   /**
    * Requests a parse of the inputted event if the ordering is right at the expected spot
    * @param event int
    * @param bytesReceived long
    * @param bytesSent long
    * @param requestDuration long
    */
   public void onNetworkEvent(Context context, int event, long bytesReceived, long bytesSent, long requestDuration);
   
   /**
    * Requests a parse of the inputted event if the ordering is right at the expected spot
    * @param event int
    * @param extras Map<Object, Object>
    */
   public void onEvent(Context context, int event, Map<Object, Object> extras);
   
   /**
    * Sets a PerformanceFPSMetric to be active (false by default)
    * @param key int
    * @param isActive boolean
    */
   public void setFPSMetricActive(int key, boolean isActive);
   
   /**
    * @param key int
    * @return boolean
    */
   public boolean isFPSMetricActive(int key);
   
   /**
    * Record a single frame
    * @param key int
    */
   public void onFPSFrame(int key);
   
   /**
    * Requests that the metric knows to log the data at its earliest convenience
    * @param clearData boolean
    */
   public void requestFPSMetricsLogging(final boolean clearData);
   
   /**
    * Clears the metrics data
    */
   public void clearEventMetrics();
}
