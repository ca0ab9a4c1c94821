/*
 * Reports the memory in use in the Java runtime, total minus free, in megabytes as a float string
 * on each collection.
 */
package com.meldelix.toybox.benchmark.metric;

/**
 * This gives you the memory used.
 */
public class RuntimeMemoryMetric extends AbstractCollectableMetric {
    public static final String NAME = "Runtime Memroy";

    public static final int TOTAL_USED = 0;

    private static final String[] KEYS = new String[] {
        "Total Used (MB)",
    };

    private static float BYTES_TO_MBYTES = 1024.0f * 1024.0f; 

    public RuntimeMemoryMetric() {
        super(RuntimeMemoryMetric.NAME, KEYS);
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        // Example: 3145728 bytes used divided by 1048576 gives "3.0". The float keeps the
        // fractional part that an integer shift would drop.
        float totalUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        mValues[TOTAL_USED] = Float.toString(totalUsed / BYTES_TO_MBYTES);
    }
}
