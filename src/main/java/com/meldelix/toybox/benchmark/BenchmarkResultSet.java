/*
 * Holds the metrics array given at construction plus a replaceable events metric, and looks
 * metrics up by index or by name; the first name match wins, and no match returns null.
 */
package com.meldelix.toybox.benchmark;

import com.meldelix.toybox.benchmark.metric.EmptyMetric;
import com.meldelix.toybox.benchmark.metric.IMetric;

public class BenchmarkResultSet {
    
    private final IMetric[] mMetrics;
    /**
     * Starts as the shared empty metric, so readers see a metric before the first round.
     */
    private IMetric mEventsMetric = EmptyMetric.INSTANCE;
    
    public BenchmarkResultSet(IMetric ... metrics) {
        mMetrics = metrics;
    }
    
    public void setEvents(IMetric metric) {
        mEventsMetric = metric;
    }
    
    public IMetric getEventsMetric() {
        return mEventsMetric;
    }
    
    public int getSize() {
        return mMetrics.length;
    }

    public IMetric getMetric(int index) {
        return mMetrics[index];
    }

    public IMetric getMetric(String name) {
        for (int i = 0; i < mMetrics.length; i++) {
            if (name.equals(mMetrics[i].getName())) {
                return mMetrics[i];
            }
        }
        return null;
    }
    

    /**
     * key is used as the index into the matched metric's values.
     */
    public String getValueForMetric(String name, int key) {
        for (int i = 0; i < mMetrics.length; i++) {
            if (name.equals(mMetrics[i].getName())) {
                return mMetrics[i].getValue(key);
            }
        }
        return null;
    }
}
