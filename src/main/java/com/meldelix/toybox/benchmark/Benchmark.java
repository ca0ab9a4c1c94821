/*
 * Collects a fixed set of metrics on a background thread at a configurable poll interval and
 * passes each round to writers and an optional layout. start creates the worker thread, which
 * starts every metric and then loops. Each pass snapshots and clears pending events, collects
 * every metric over the elapsed time, hands the shared result set to the writers and the layout,
 * and waits one interval. stop, or disabling, sets a flag and wakes the thread, which leaves its
 * loop and stops the metrics. Most state is guarded by the Benchmark monitor, but pending events
 * use the events metric's own lock, so addEvent never takes the Benchmark monitor.
 */
package com.meldelix.toybox.benchmark;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.benchmark.metric.EmptyMetric;
import com.meldelix.toybox.benchmark.metric.ICollectableMetric;
import com.meldelix.toybox.benchmark.metric.IMetric;
import com.meldelix.toybox.benchmark.ui.BenchmarkLayout;
import com.meldelix.toybox.benchmark.writer.IBenchmarkWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to collect a series of metrics.
 *
 */
public class Benchmark {

    private static final String TAG = "Benchmark";
    
    /**
     * The same array backs mResultSet, so values collected into these metrics are what the writers
     * read.
     */
    private final ICollectableMetric[] mMetrics;
    private IBenchmarkWriter[] mWritters;
    private long mInterval;
    private BenchmarkLayout mLayout;
    private BenchmarkResultSet mResultSet;
    /**
     * Non-null exactly while the benchmark counts as running; stop clears it before the worker has
     * actually finished.
     */
    private BenchmarkThread mActiveBenchmarkThread;

    private BenchmarkEventsMetric mEventsMetric = new BenchmarkEventsMetric();
    
    private boolean mEnabled = true;

    public Benchmark(ICollectableMetric[] metrics, IBenchmarkWriter[] writters) {
        this(metrics, writters, 1000);
    }

    public Benchmark(ICollectableMetric[] metrics, IBenchmarkWriter[] writters, long pollInterval) {
        this(metrics, writters, null, pollInterval);
    }

    public Benchmark(ICollectableMetric[] metrics, IBenchmarkWriter[] writters, BenchmarkLayout layout, long pollInterval) {
        mMetrics = metrics;
        mResultSet = new BenchmarkResultSet(metrics);
        mWritters = writters;
        mLayout = layout;
        mInterval = pollInterval;
    }
    
    public void addEvent(String key, String value) {
        synchronized (mEventsMetric) {
            mEventsMetric.addEvent(key, value);
        }
    }

    public synchronized void start() {
        // Does nothing when disabled or when a thread is already recorded, so repeated calls
        // create only one worker.
        if (this.isEnabled() && !this.isRunning()) {
            mActiveBenchmarkThread = new BenchmarkThread();
            mActiveBenchmarkThread.start();
        }
    }

    /**
     * Returns without waiting, so the old thread may still be finishing its current round and
     * calling stopMetrics after this returns.
     */
    public synchronized void stop() {
        if (mActiveBenchmarkThread != null) {
            mActiveBenchmarkThread.stopCollectingMetrics();
        }
        mActiveBenchmarkThread = null;
    }

    public synchronized boolean isRunning() {
         return (mActiveBenchmarkThread != null);
    }
    
    public BenchmarkResultSet getResultSet() {
        return mResultSet;
    }
    
    public synchronized boolean isEnabled() {
        return mEnabled;
    }
    
    public synchronized void setEnabled(boolean enabled) {
        // If the benchmark is disabled, stop collecting metrics.
        if (this.isRunning() && !enabled) {
            this.stop();
        }
        // Disabling stops a running benchmark; enabling does not restart it, so start must be
        // called again.
        mEnabled = enabled;
    }
    
    public synchronized long getPollInterval() {
        return mInterval;
    }

    public synchronized void setPollInterval(long interval) {
        mInterval = interval;
        // Waking ends the current wait early, so the thread collects one round at once and then
        // waits using the new interval.
        if (mActiveBenchmarkThread != null) {
            // Wake up the thread so it changes the interval right away.
            mActiveBenchmarkThread.wake();
        }
    }
    
    public synchronized BenchmarkLayout getBenchmarkLayout() {
        return mLayout;
    }

    public synchronized void setBenchmarkLayout(BenchmarkLayout layout) {
        mLayout = layout;
    }
    
    private synchronized IMetric copyEventsMetric() {
        synchronized (mEventsMetric) {
            // Returns an independent copy so that clearing the live events does not empty the
            // snapshot stored in the result set; with no events, the shared empty metric is used
            // instead.
            if (mEventsMetric.getCount() > 0) {
                BenchmarkEventsMetric copy = new BenchmarkEventsMetric();
                copy.copy(mEventsMetric);
                return copy;
            } else {
                return EmptyMetric.INSTANCE;
            }
        }
    }

    private synchronized void startMetrics() {
        for (ICollectableMetric i: mMetrics) {
            i.startCollecting();
        }
    }
    
    private synchronized void collectAndRecordMetrics(long ts, long lastTs) {
        synchronized (mEventsMetric) {
            // The snapshot and the clear happen under the events lock, so an event added between
            // them is neither lost nor recorded twice.
            mResultSet.setEvents(copyEventsMetric());
            mEventsMetric.clear();
        }
        for (ICollectableMetric i: mMetrics) {
            // Each metric receives the milliseconds since the previous round. The first round gets
            // about 0 because lastTs is taken just before the loop. With a 1000 ms interval, later
            // rounds get roughly 1000 plus the time spent collecting.
            i.collectMetric(ts - lastTs);
        }
        if (mWritters != null) {
            for (IBenchmarkWriter j: mWritters) {
                j.recordMetrics(mResultSet, ts);
            }
        }
        if (mLayout != null) {
            mLayout.updateFromResultSet(mResultSet);
        }
    }

    private synchronized void stopMetrics() {
        for (ICollectableMetric i: mMetrics) {
            i.stopCollecting();
        }
    }
    
    private class BenchmarkThread extends Thread {
        
        private boolean mStop = false;

        public BenchmarkThread() {
            super("Benchmark Thread");
        }

        protected synchronized void stopCollectingMetrics() {
            mStop = true;
            wake();
        }

        public synchronized void wake() {
            notify();
        }

        @Override
        public void run() {
            long ts;
            long lastTs = System.currentTimeMillis();
            
            startMetrics();
            while (!mStop) {
                ts = System.currentTimeMillis();
                collectAndRecordMetrics(ts, lastTs);
                lastTs = ts;
                
                try {
                    synchronized(this) {
                        // The flag is checked under the same lock that stopCollectingMetrics
                        // holds, so a stop signalled after the loop test is not lost by waiting a
                        // full interval; a wait of 0 lasts until the thread is woken.
                        if (!mStop) {
                            wait(mInterval);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop continues until mStop is set.
                    Log.w(TAG, "Interrupted while benchmark was sleeping", e);
                }
            }
            stopMetrics();
        }
    }
    
    private static class BenchmarkEventsMetric implements IMetric {
        
        private static final String NAME = "Events";
        
        /**
         * Parallel lists, where the value at each index belongs to the key at that index; both
         * lists are created on the first addEvent.
         */
        private List<String> mKeys;
        private List<String> mValues;
        
        public BenchmarkEventsMetric() {
        }
        
        public synchronized void addEvent(String key, String value) {
            if (mKeys == null) {
                mKeys = new ArrayList<String>();
                mValues = new ArrayList<String>();
            }
            mKeys.add(key);
            mValues.add(value);
        }
        
        public synchronized void clear() {
            if (mKeys != null && mKeys.size() > 0) {
                mKeys.clear();
                mValues.clear();
            }
        }
        
        public synchronized void copy(BenchmarkEventsMetric that) {
            if (that.mKeys != null && that.mKeys.size() > 0) {
                mKeys = new ArrayList<String>(that.mKeys);
                mValues = new ArrayList<String>(that.mValues);
            } else {
                this.clear();
            }
        }
        
        @Override
        public synchronized String getName() {
            return NAME;
        }
        
        @Override
        public synchronized int getCount() {
            return (mKeys == null) ? 0 : mKeys.size();
        }
        
        @Override
        public synchronized String getKey(int index) {
            return mKeys.get(index);
        }
        
        @Override
        public synchronized String getValue(int index) {
            return mValues.get(index);
        }

        @Override
        public synchronized boolean isEnabled() {
            return true;
        }
    }
}
