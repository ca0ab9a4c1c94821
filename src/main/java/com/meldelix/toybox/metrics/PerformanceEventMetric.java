package com.meldelix.toybox.metrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tied and true performance metric to be extended.
 * This takes in a series of actions in an intended order and will reuse this structure.
 * Using onEvent() the caller will reset the metric once it reaches the end of its defined event queue.
 * At that time, it'll call onComplete(Context), which will give the inheriters an opportunity to log the result.
 * This metric begins looking at the first index once instantiated.
 */
public abstract class PerformanceEventMetric {
   
   private static final String LOG_TAG = PerformanceEventMetric.class.getSimpleName();
   
   protected int mKey;
   protected int mEventIndex;
   protected List<Integer> mEventSequence;
   protected List<Long> mEventTimes;
   protected Map<Object, Object> mExtras;
   
   // Network data aggregated while the sequence is in progress
   protected long mAggregatedBytesSent;
   protected long mAggregatedBytesReceived;
   protected long mAggregatedNetworkDuration;
   protected int mAggregatedNetworkCounts;
   
   
   /**
    * Initializes the performance metric
    * @param key
    * @param eventSequence
    */
   public PerformanceEventMetric(int key, List<Integer> eventSequence) {
      // eventSequence must be non-null and non-empty; onEvent reads its current index directly.
      super();
      
      mKey = key;
      mEventSequence = eventSequence;
      mEventTimes = new ArrayList<Long>(mEventSequence.size());
      mExtras = new HashMap<Object, Object>();
      
      reset();
   }
   
   /**
    * Invoked at the event when the metric must reset.
    * Typically this is after the last event happens, or when the chain is somehow broken.
    */
   protected void reset() {
      mEventIndex = 0;
      mEventTimes.clear();
      mExtras.clear();
      mAggregatedBytesSent = 0;
      mAggregatedBytesReceived = 0;
      mAggregatedNetworkDuration = 0;
      mAggregatedNetworkCounts = 0;
   }
   
   /**
    * @return int
    */
   protected final int getKey() {
      return mKey;
   }
   
   /**
    * @return List<Integer>
    */
   protected final List<Integer> getEvents() {
      return mEventSequence;
   }
   
   /**
    * @return List<Long>
    */
   protected final List<Long> getEventTimes() {
      return mEventTimes;
   }
   
   /**
    * @return long
    */
   protected final long getTotalTimeDifference() {
      // Time from the first recorded event to the last. For events at 1000 and 1450 ms it returns
      // 450; with no events it returns 0.
      return mEventTimes.size() > 0 ? mEventTimes.get(mEventTimes.size() - 1) - mEventTimes.get(0) : 0;
   }
   
   /**
    * @return Map<Object, Object>
    */
   protected final Map<Object, Object> getExtras() {
      return mExtras;
   }
   
   /**
    * @return int
    */
   protected final int getEventIndex() {
      return mEventIndex;
   }
   
   /**
    * @return long
    */
   protected final long getAggregatedBytesSent() {
      return mAggregatedBytesSent;
   }
   
   /**
    * @return long
    */
   protected final long getAggregatedBytesReceived() {
      return mAggregatedBytesReceived;
   }
   
   /**
    * @return long
    */
   protected final long getAggregatedNetworkDuration() {
      return mAggregatedNetworkDuration;
   }
   
   /**
    * @return long
    */
   protected final long getAggregatedAverageNetworkDuration() {
      // Integer division. A 900 ms total over 2 requests gives 450; with no requests it returns 0.
      return mAggregatedNetworkCounts > 0 ? mAggregatedNetworkDuration / mAggregatedNetworkCounts : 0;
   }
   
   /**
    * Method that the subclass to implement once the performance metric is "satisfied". 
    * @param context Context
    */
   protected abstract void onComplete(Context context);
   
   /**
    * Take in the network data
    *
    */
   /*package*/ final void onNetworkData(long duration, long bytesSent, long bytesReceived) {
      // Network data counts only while a sequence is in progress, that is, after its first event
      // matched.
      if (mEventIndex > 0) {
         mAggregatedBytesSent += bytesSent;
         mAggregatedBytesReceived += bytesReceived;
         mAggregatedNetworkDuration += duration;
         mAggregatedNetworkCounts++;
      }
   }
   
   /**
    * This handles incoming metrics and determines whether a reset or a continued event is in order.
    * @param context
    * @param event
    * @param extras
    */
   /*package*/ final void onEvent(Context context, int event, Map<Object, Object> extras) {
      // Events that don't match the expected next step are ignored; they neither advance nor reset
      // the chain. The int is compared with an unboxed Integer.
      if (event == mEventSequence.get(mEventIndex)) {
         // Include only the latest changes as necessary
         if (extras != null) {
            // Later extras overwrite earlier values for the same key.
            mExtras.putAll(extras);
         }
         
         // Add only the latest changes
         mEventTimes.add(Long.valueOf(System.currentTimeMillis()));
         mEventIndex++;
         
         // Reset the chain
         if (mEventIndex >= mEventSequence.size()) {
            // onComplete runs before reset, so subclasses can still read the times, extras and
            // aggregates.
            onComplete(context);
            reset();
         }
      }
   }
   
   /**
    * @return String
    */
   @Override
   public String toString() {
      StringBuffer out = new StringBuffer();
      // Prints each sequence step with its recorded time, or null for steps not reached yet.
      out.append(mKey + " [");
      for (int i = 0; i < mEventSequence.size(); i++) {
         out.append("(").append(mEventSequence.get(i))
            .append("=").append(i < mEventTimes.size() ? mEventTimes.get(i) : null)
            .append(")");
      }
      out.append("] ");
      out.append(mExtras);
      return out.toString();
   }
}
