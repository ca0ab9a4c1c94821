package com.meldelix.toybox.metrics;

/**
 * Used with DefaultPerformanceMetricManager for tracking frames-per-second in a given session
 * This boasts no knowledge of the Activity lifecycle, so a means to control when the metric is active is in order
 */
public abstract class PerformanceFPSMetric {
   protected int mKey;
   protected boolean mIsActive;
   protected long mLastRecordedTime;
   protected long mNow;
   protected int mFramesThisSecond;
   protected int mMin;
   protected int mMax;
   protected long mTotalFrames;
   protected long mNumberOfRecords;
   
   /**
    * Construction for the FPS metric where a key is assigned
    * @param key
    */
   public PerformanceFPSMetric(int key) {
      super();
      
      mKey = key;
   }
   
   /**
    * Method for resetting
    */
   protected void reset() {
      // mLastRecordedTime is cleared by setActive(false) below, which restarts the one-second
      // window.
      mFramesThisSecond = 0;
      mNow = 0;
      mMin = 0;
      mMax = 0;
      mNumberOfRecords = 0;
      mTotalFrames = 0;
      setActive(false);
   }
   
   /**
    * @return int
    */
   protected int getKey() {
      return mKey;
   }
   
   /**
    * @param active boolean
    */
   protected void setActive(boolean active) {
      mIsActive = active;
      if (mIsActive == false) {
         // A zero time makes the next onFrame start a fresh window, so an inactive gap is never
         // counted as one second.
         mLastRecordedTime = 0;
         mFramesThisSecond = 0;
      }
   }
   
   /**
    * @return boolean
    */
   protected boolean isActive() {
      return mIsActive;
   }
   
   /**
    * @return long
    */
   protected long getAverage() {
      // Integer average frames per window. For 59 + 61 frames over 2 windows it returns 60.
      return mNumberOfRecords > 0 ? mTotalFrames / mNumberOfRecords : 0;
   }
   
   /**
    * @return int
    */
   protected int getMin() {
      return mMin;
   }
   
   /**
    * @return int
    */
   protected int getMax() {
      return mMax;
   }
   
   /*
    * Requests the metric to logs its data
    */
   public abstract void requestLogging();
   
   /*package*/ void onFrame() {
      if (mIsActive) {
         // Kick off the first fps
         if (mLastRecordedTime == 0) {
            mLastRecordedTime = System.currentTimeMillis();
            mFramesThisSecond = 0;
         }
         
         mNow = System.currentTimeMillis();
         
         // A window closes only after more than 1000 ms. The frame that closes it is counted in
         // the next window.
         if ((mNow - mLastRecordedTime) > 1000) {
            // The first window seeds min and max, so the initial 0 is never taken as a minimum.
            if (mNumberOfRecords == 0) {
               // Initialize the measurements to the first data point
               mMax = mFramesThisSecond;
               mMin = mFramesThisSecond;
            } else {
               // Keep track of the min and max
               if (mMax < mFramesThisSecond) { mMax = mFramesThisSecond; }
               if (mMin > mFramesThisSecond) { mMin = mFramesThisSecond; }
            }
   
            // Keep track of the average...
            mTotalFrames += mFramesThisSecond;
            mNumberOfRecords++;
   
            // Reset the time for this event
            mLastRecordedTime = mNow;
            mFramesThisSecond = 0;
         }
         
         // Process the current frame
         mFramesThisSecond++;
      }
   }

   /**
    * @return String
    */
   @Override
   public String toString() {
      StringBuffer out = new StringBuffer();
      out.append("Key=").append(mKey).append(" ");
      out.append("Avg=").append(getAverage()).append(" ");
      out.append("Min=").append(mMin).append(" ");
      out.append("Max=").append(mMax);
      return out.toString();
   }
}
