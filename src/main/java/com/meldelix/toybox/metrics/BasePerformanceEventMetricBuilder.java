package com.meldelix.toybox.metrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stubbed out helper class to help with building up metrics for the simpler setters in the code.
 * Please override and implement the initializeKeys() assigning values to each of your PerformanceMetric's keys. The
 * use of generateMetricKey() and generateEventKey() is recommended.
 */
public abstract class BasePerformanceEventMetricBuilder {
   
   public static final String EVENT_MAP_NETWORK_RECEIVED = "bytesReceived";
   public static final String EVENT_MAP_NETWORK_SENT = "bytesSent";
   public static final String EVENT_MAP_NETWORK_DURATION = "duration";
   
   public static final String EVENT_CONNECTION_TYPE_WIFI = "Wifi";
   public static final String EVENT_CONNECTION_TYPE_CARRIER = "CarrierData";
   
   /**
    * These counters are static and never reset, so keys keep growing across builder instances and
    * repeated initializeKeys calls. Building twice yields keys 2 and 3, not 0 and 1.
    */
   private static int mKeyIndexer = 0;
   private static int mEventKeyIndexer = 0;
   
   /**
    * Generates a key for you, so that you don't have to fumble with the indexing. 
    * @return
    */
   protected final static int generateMetricKey() {
      // Post-increment, so the first key is 0, matching a list index in the manager.
      return mKeyIndexer++;
   }
   
   /**
    * Generates a key for you, so that you don't have to fumble with the indexing. 
    * @return
    */
   protected final static int generateEventKey() {
      return mEventKeyIndexer++;
   }
   
   public BasePerformanceEventMetricBuilder() {
      
   }
   
   /**
    * Initializes the metrics to be stored.
    * At the end, this will trigger initializeAndGetMetrics() to create individual metrics.
    * @return
    */
   public List<PerformanceEventMetric> initializeAndGetMetrics() {
      // Keys must be assigned before the metrics are built, because the metrics capture the key
      // values at construction.
      initializeKeys();
      List<PerformanceEventMetric> metrics = new ArrayList<PerformanceEventMetric>();
      initializeAndGetMetrics(metrics);
      return metrics;
   }
   
   /**
    * Goes through and assigns all keys for each sequence that is desired to be recorded.
    */
   protected abstract void initializeKeys();
   
   /**
    * Where you need to create an array for each performance metric to be tracked. 
    * @param metrics List<PerformanceEventMetric> 
    */
   protected abstract void initializeAndGetMetrics(List<PerformanceEventMetric> metrics);
      
   
   /**
    * Helper function to check wifi or carrier connectivity.
    * @param context
    * @return
    */
   public static String getConnectionTypeZTrack(Context context) {
      String networkState = null;
      
      if (context != null) {
         
         // Carrier is checked first, so a device connected on both carrier data and wifi reports
         // CarrierData.
         ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
         NetworkInfo.State sCarrier = info == null ? null : info.getState();
         info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         NetworkInfo.State sWifi = info == null ? null : info.getState();
         
         if (sCarrier == NetworkInfo.State.CONNECTED || sCarrier == NetworkInfo.State.CONNECTING) {
            networkState = EVENT_CONNECTION_TYPE_CARRIER;
         } else if (sWifi == NetworkInfo.State.CONNECTED || sWifi == NetworkInfo.State.CONNECTING) {
            networkState = EVENT_CONNECTION_TYPE_WIFI;
         }
      }
      
      // Null when the context is null or neither network is connected or connecting.
      return networkState;
   }
}
