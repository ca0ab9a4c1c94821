/*
 * Samples this process's memory on each collection: Debug.getMemoryInfo fills one reused
 * MemoryInfo, and its total private dirty, total shared dirty and total PSS figures are stored as
 * decimal strings under the three keys.
 */
package com.meldelix.toybox.benchmark.metric;

import android.os.Debug;

/**
 * This gives you the total private and shared amount of memory that your application is using.
 */

public class ApplicationMemoryMetric extends AbstractCollectableMetric {
    public static final String NAME = "Application Memory";
    private static final String[] KEYS = new String[] {
        "Total Private Dirty",
        "Total Shared Dirty",
        "Pss",
    };

    /**
     * Each index constant is the position of its label in KEYS and of its value in mValues, so
     * both must keep the same order.
     */
    public static final int TOTAL_PRIVATE_DIRTY = 0;
    public static final int TOTAL_SHARED_DIRTY = 1;
    public static final int PSS = 2;

    private Debug.MemoryInfo mDebugMemoryInfo = new Debug.MemoryInfo(); 

    public ApplicationMemoryMetric() {
        super(ApplicationMemoryMetric.NAME, KEYS);
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        Debug.getMemoryInfo(mDebugMemoryInfo);

        mValues[TOTAL_PRIVATE_DIRTY] = Integer.toString(mDebugMemoryInfo.getTotalPrivateDirty());
        mValues[TOTAL_SHARED_DIRTY] = Integer.toString(mDebugMemoryInfo.getTotalSharedDirty());
        mValues[PSS] = Integer.toString(mDebugMemoryInfo.getTotalPss());
    }
}
