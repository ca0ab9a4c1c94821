/*
 * Reports allocations and frees counted by the runtime between successive collections. start() and
 * stop() switch counting on and off, and each collection reads the four global counters and then
 * clears them, so every value covers one interval.
 */
package com.meldelix.toybox.benchmark.metric;

import android.os.Debug;

/**
 * This counts the allocation and free of memory between two periods of time.
 */
public class MemoryAllocationMetric extends AbstractCollectableMetric {
    public static final String NAME = "MemoryAllocation";
    private static final int SHIFT_B_TO_KB = 10; 
    private static final String[] KEYS = new String[] {
        "Alloc Size (kB)",
        "Alloc Count",
        "Free Size (kB)",
        "Free Count"
    };

    public static final int ALLOC_SIZE = 0;
    public static final int ALLOC_COUNT = 1;
    public static final int FREE_SIZE = 2;
    public static final int FREE_COUNT = 3;

    public MemoryAllocationMetric() {
        super(MemoryAllocationMetric.NAME, KEYS);
    }

    protected void start() throws Exception {
        Debug.startAllocCounting();
    }

    protected void stop() throws Exception {
        Debug.stopAllocCounting();
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        // Shifting right by 10 divides bytes by 1024 and truncates, so 5000 bytes reads as 4 kB.
        mValues[ALLOC_SIZE] = Integer.toString(Debug.getGlobalAllocSize() >> SHIFT_B_TO_KB);
        mValues[ALLOC_COUNT] = Integer.toString(Debug.getGlobalAllocCount());
        mValues[FREE_SIZE] = Integer.toString(Debug.getGlobalFreedSize() >> SHIFT_B_TO_KB);
        mValues[FREE_COUNT] = Integer.toString(Debug.getGlobalFreedCount());

        // Clearing after reading starts the next interval at zero. Without it the values would
        // accumulate across collections.
        Debug.resetGlobalAllocSize();
        Debug.resetGlobalAllocCount();
        Debug.resetGlobalFreedSize();
        Debug.resetGlobalFreedCount();
    }
}
