/*
 * Keeps one shared manager that holds event metrics and FPS metrics in lists indexed by each
 * metric's key, and routes events, frames and network data to them. Builders fill each list once,
 * and until then the dispatch methods return without effect. Event dispatch, network data, FPS
 * logging and event clearing are queued on one background thread and run in submission order,
 * while frame counting and activation changes run on the caller's thread. Start and stop calls
 * keep a session count, and when it falls to zero the event metrics are reset and the FPS metrics
 * logged and reset.
 */
package com.meldelix.toybox.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A singleton for tracking FPS metrics and in-game events throughout the app's lifecycle.
 */
public class DefaultPerformanceMetricManager implements PerformanceMetricManager {
   
   private static final String LOG_TAG = 
      DefaultPerformanceMetricManager.class.getSimpleName();
   
   /**
    * Built eagerly when the class loads, and the private constructor means getInstance always
    * returns this one object.
    */
   private static DefaultPerformanceMetricManager mSingleton =
      new DefaultPerformanceMetricManager();
   
   /**
    * The value -1 means no UID has been found yet, and the byte-count getters then return -1
    * instead of querying traffic stats.
    */
   private static int APP_UID = -1;
   
   private boolean mHasInitializedEventKeys;
   private boolean mHasInitializedFPSKeys;
   /**
    * Counts starts minus stops, and only the step down to exactly zero in onStop triggers cleanup,
    * so overlapping start and stop pairs are tolerated.
    */
   private int mSessionCounter = 0;
   /**
    * A single worker runs queued tasks one at a time in the order submitted, so a clear queued
    * after some events runs only after those events have reached the metrics.
    */
   private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
   
   /**
    * Position i holds the metric whose key is i, and a slot with no matching metric stays null.
    */
   protected List<PerformanceEventMetric> mPerformanceEventMetrics;
   protected List<PerformanceFPSMetric> mPerformanceFPSMetrics;
   
   private DefaultPerformanceMetricManager() {
      mPerformanceEventMetrics = new ArrayList<PerformanceEventMetric>();
      mPerformanceFPSMetrics = new ArrayList<PerformanceFPSMetric>();
   }
   
   public static DefaultPerformanceMetricManager getInstance() {
      return mSingleton;
   }
   
   /**
    * Increments the session counter
    */
   @Override
   public void onStart() {
      mSessionCounter++;
   }
   
   /**
    * Decrements the session counter
    * When the last session stops, the event metrics are cleared and the FPS metrics are logged and cleared
    */
   @Override
   public void onStop() {
      mSessionCounter--;
      // Example: after two starts and one stop the count is 1 and nothing happens; the second stop
      // brings it to 0 and runs the cleanup.
      if (mSessionCounter == 0) {
         if (mHasInitializedEventKeys) {
            clearEventMetrics();
         }
         
         if (mHasInitializedFPSKeys) {
            // Passing true resets each FPS metric after it logs, which also deactivates it.
            requestFPSMetricsLogging(true);
         }
      }
   }
   
   /*
    * Loads and caches the UID for the application 
    * @param Context
    */
   @Override
   public void initializeTrafficStats(Context c) {
     if (c != null) {
        PackageManager pm = c.getPackageManager();
        if (pm != null) {
           // Scans the installed applications for the entry whose package name matches this app
           // and caches its uid; if none matches, APP_UID keeps its previous value.
           List<ApplicationInfo> applicationList =
              pm.getInstalledApplications(0);
           
           Iterator<ApplicationInfo> iter = applicationList.iterator();
           while (iter.hasNext() == true) {
              ApplicationInfo info = iter.next();
              if (info != null) {
                 if (info.packageName.equals(c.getPackageName())) {
                    APP_UID = info.uid;
                    break;
                 }
              }
           }
        }
     }
   }
   
   /**
    * @return long
    */
   @Override
   public long getTotalBytesSent() {
      // Returns the traffic counter for the cached UID, or -1 when initializeTrafficStats has not
      // found one.
      return (APP_UID != -1) ? TrafficStatsLoader.getUidTxBytes(APP_UID) : -1;
   }
   
   /**
    * @return long
    */
   @Override
   public long getTotalBytesReceived() {
      return (APP_UID != -1) ? TrafficStatsLoader.getUidRxBytes(APP_UID) : -1;
   }
   
   
   /**
    * Builds the event metrics and registers them by key, once
    * @param helper BasePerformanceEventMetricBuilder
    */
   @Override
   synchronized public void initializeEventMetrics(BasePerformanceEventMetricBuilder helper) {
      // The flag turns later calls into no-ops, so the builder, which draws fresh keys from static
      // counters, runs only on the first call.
      if (mHasInitializedEventKeys == false) {
         List<PerformanceEventMetric> metrics = helper.initializeAndGetMetrics();
         
         // Pre-filling nulls sizes the list to the metric count so that set can place each metric
         // at its key. Example: two metrics with keys 0 and 1 fill both slots, while a metric
         // whose key is negative or 2 or more is dropped.
         int count = metrics.size();
         for (int i = 0; i < count; i++) {
            mPerformanceEventMetrics.add(null);
         }
         
         Iterator<PerformanceEventMetric> metricIter = metrics.iterator();
         PerformanceEventMetric metric;
         while (metricIter.hasNext()) {
            metric = metricIter.next();
            if (metric != null) {
               if (metric.getKey() >= 0 && metric.getKey() < mPerformanceEventMetrics.size()) {
                  mPerformanceEventMetrics.set(metric.getKey(), metric);
               }
            }
         }
         
         // Setting the flag is what enables every event dispatch method below.
         mHasInitializedEventKeys = true;
      }
   }

   /**
    * Builds the FPS metrics and registers them by key, once
    * @param helper BasePerformanceFPSMetricBuilder
    */
   @Override
   public void initializeFPSMetrics(BasePerformanceFPSMetricBuilder helper) {
      if (mHasInitializedFPSKeys == false) {
         // Here the flag is set before the builder runs, so for a moment the flag is true while
         // the list is still empty; the isEmpty check in onFPSFrame covers that window.
         mHasInitializedFPSKeys = true;
         List<PerformanceFPSMetric> metrics = helper.initializeAndGetMetrics();
         
         // Same key-indexed placement as for event metrics: a metric keeps a slot only if its key
         // lies between 0 and the count minus one.
         int count = metrics.size();
         for (int i = 0; i < count; i++) {
            mPerformanceFPSMetrics.add(null);
         }
         
         Iterator<PerformanceFPSMetric> metricIter = metrics.iterator();
         PerformanceFPSMetric metric;
         while (metricIter.hasNext()) {
            metric = metricIter.next();
            if (metric != null) {
               if (metric.getKey() >= 0 && metric.getKey() < mPerformanceFPSMetrics.size()) {
                  mPerformanceFPSMetrics.set(metric.getKey(), metric);
               }
            }
         }
      }
   }
   
   /**
    * Passes the network data on to each event metric
    */
   @Override
   public void onRemoteServiceCommandMetric(final long duration, final long bytesSent, final long bytesReceived) {
      if (mHasInitializedEventKeys) {
         // Runs on the worker thread, so metrics see this data in order with queued events; each
         // metric adds the values only while it is partway through its sequence.
         mExecutor.execute(new Runnable() {public void run() {
            Iterator<PerformanceEventMetric> metricIter = mPerformanceEventMetrics.iterator();
            PerformanceEventMetric metric;
            while (metricIter.hasNext() == true) {
               metric = metricIter.next();
               metric.onNetworkData(duration, bytesSent, bytesReceived);
            }
         }});
      }
   }
   
   /**
    * @param event int
    */
   @Override
   public void onEvent(Context context, int event) {
      if (mHasInitializedEventKeys) {
         // Passes null extras, which the metric skips when merging.
         onEvent(context, event, null);
      }
   }
   
   /**
    * @param event int
    * @param key Object
    * @param value Object
    */
   @Override
   public void onEvent(Context context, int event, Object key, Object value) {
      if (mHasInitializedEventKeys) {
         // Wraps the single pair in a new map; a null key is accepted, since HashMap allows one.
         Map<Object, Object> extras = new HashMap<Object, Object>();
         extras.put(key, value);
         onEvent(context, event, extras);
      }
   }
   
   /**
    * @param event int
    * @param bytesReceived long
    * @param bytesSent long
    * @param requestDuration long
    */
   @Override
   public void onNetworkEvent(Context context, int event, long bytesReceived, long bytesSent, long requestDuration) {
      if (mHasInitializedEventKeys) {
         Map<Object, Object> extras = new HashMap<Object, Object>();
         // The values are boxed as Long under the builder's shared key strings, so onComplete
         // handlers can look them up in the metric's extras.
         extras.put(BasePerformanceEventMetricBuilder.EVENT_MAP_NETWORK_SENT, bytesSent);
         extras.put(BasePerformanceEventMetricBuilder.EVENT_MAP_NETWORK_RECEIVED, bytesReceived);
         extras.put(BasePerformanceEventMetricBuilder.EVENT_MAP_NETWORK_DURATION, requestDuration);
         onEvent(context, event, extras);
      }
   }
   
   /**
    * Requests a parse of the inputted event if the ordering is right at the expected spot
    * @param event int
    * @param extras Map<Object, Object>
    */
   @Override
   public void onEvent(Context context, final int event, final Map<Object, Object> extras) {
      if (mHasInitializedEventKeys) {
         Context applicationContext = null;
         if (context != null) {
            // Only the application context is captured by the queued task, so the context passed
            // in is not held by pending work.
            applicationContext = context.getApplicationContext();
         }
         final Context finalContext = applicationContext;
         // Every event metric sees every event, and each advances only if the event equals the one
         // it expects next, completing and resetting itself when its sequence ends.
         mExecutor.execute(new Runnable() {public void run() {
            Iterator<PerformanceEventMetric> metricIter = mPerformanceEventMetrics.iterator();
            PerformanceEventMetric metric;
            while (metricIter.hasNext() == true) {
               metric = metricIter.next();
               metric.onEvent(finalContext, event, extras);
            }
         }});
      }
   }
   
   /**
    * Sets a PerformanceFPSMetric to be active (false by default)
    * @param key int
    * @param isActive boolean
    */
   @Override
   public void setFPSMetricActive(int key, boolean isActive) {
      // Out-of-range keys and empty slots are ignored, so calling this before the FPS metrics are
      // built does nothing.
      if (key >= 0 && key < mPerformanceFPSMetrics.size()) {
         PerformanceFPSMetric metric = mPerformanceFPSMetrics.get(key);
         if (metric != null) {
            metric.setActive(isActive);
         }
      }
   }
   
   /**
    * @param key int
    * @return boolean
    */
   @Override
   public boolean isFPSMetricActive(int key) {
      // Returns false for an unknown key or an empty slot.
      boolean active = false;
      if (key >= 0 && key < mPerformanceFPSMetrics.size()) {
         PerformanceFPSMetric metric = mPerformanceFPSMetrics.get(key);
         if (metric != null) {
            active = metric.isActive();
         }
      }
      return active;
   }
   
   /**
    * Record a single frame
    */
   @Override
   public void onFPSFrame(int key) {
      if (mHasInitializedFPSKeys) {
         // Note: It's possible that this is not ready
         if (mPerformanceFPSMetrics.isEmpty() == false) {
            // Counts the frame on the metric stored at this key, which ignores it unless it has
            // been set active.
            PerformanceFPSMetric metric = mPerformanceFPSMetrics.get(key);
            if (metric != null) {
               metric.onFrame();
            }
         }
      }
   }
   
   /**
    * Requests that the metric knows to log the data at its earliest convenience
    */
   @Override
   public void requestFPSMetricsLogging(final boolean clearData) {
      if (mHasInitializedFPSKeys) {
         // Each metric is asked to log, then optionally reset; reset zeroes its counts and
         // deactivates it, so setFPSMetricActive must be called again before frames count.
         mExecutor.execute(new Runnable() {public void run() {
            Iterator<PerformanceFPSMetric> metricIter = mPerformanceFPSMetrics.iterator();
            PerformanceFPSMetric metric;
            while (metricIter.hasNext() == true) {
               metric = metricIter.next();
               metric.requestLogging();
               if (clearData) {
                  metric.reset();
               }
            }
         }});
      }
   }
   
   /**
    * Clears the metrics data
    */
   @Override
   public void clearEventMetrics() {
      if (mHasInitializedEventKeys) {
         mExecutor.execute(new Runnable() {public void run() {
            // Resetting drops any partly finished sequence, so each metric then waits for the
            // first event of its sequence again.
            Iterator<PerformanceEventMetric> metricIter = mPerformanceEventMetrics.iterator();
            PerformanceEventMetric metric;
            while (metricIter.hasNext() == true) {
               metric = metricIter.next();
               metric.reset();
            }
         }});
      }
   }
   
   @Override
   public String toString() {
      // Lists both collections in key order, empty slots included.
      return mPerformanceEventMetrics.toString() + " " + mPerformanceFPSMetrics.toString();
   }
}
