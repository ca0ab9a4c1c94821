/*
 * A placeholder metric with no key/value pairs that always reports itself disabled.
 */
package com.meldelix.toybox.benchmark.metric;

public class EmptyMetric implements IMetric {
    public static final String NAME = "Empty";

    public static final EmptyMetric INSTANCE = new EmptyMetric();

    /**
     * Private, so INSTANCE is the only object and can be shared.
     */
    private EmptyMetric() {
    }

    public String getName() {
        return NAME;
    }

    public int getCount() {
        return 0;
    }

    public String getKey(int index) {
        return null;
    }

    public String getValue(int index) {
        return null;
    }

    public boolean isEnabled() {
        return false;
    }
}
