package com.meldelix.toybox.benchmark.metric;

import android.app.ActivityManager;
import android.content.Context;

/**
 * This returns three different values:
 *
 * availMem - The amount of memory (in MB) that the system considers available for use at this
 * point in time without entering a low-memory state
 *
 * threshold - The threshold (in MB) where the system will enter a low memory situation, that is,
 * ActivityManager.MemoryInfo.availMem will be less than this amount of memory
 *
 * lowMemory - The system considers itself low on memory and is trying to kill processes to bring itself out
 * of that situation
 */
public class SystemMemoryMetric extends AbstractCollectableMetric {
    public static final String NAME = "System Memory";

    public static final int AVAILABLE_MEMORY = 0;
    public static final int LOW_MEMORY_THRESHOLD = 1;
    public static final int IS_LOW_MEMROY = 2;

    /**
     * Right shift by 20 divides by 1048576 and rounds down, so 3145728 bytes gives 3 MB.
     */
    private static final int SHIFT_B_TO_MB = 20; 

    private static final String[] KEYS = new String[] {
        "Available Memory (MB)",
        "Low Memory Threshold (MB)",
        "Is Low Memory",
    };

    /**
     * The MemoryInfo instance is reused and filled in place on each update.
     */
    private ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo(); 
    private Context mContext;

    public SystemMemoryMetric(final Context context) {
        super(SystemMemoryMetric.NAME, KEYS);
        mContext = context;
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        // The service is looked up on each update instead of being cached.
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mMemoryInfo);

        mValues[AVAILABLE_MEMORY] = Long.toString(mMemoryInfo.availMem >> SHIFT_B_TO_MB);
        mValues[LOW_MEMORY_THRESHOLD] = Long.toString(mMemoryInfo.threshold >> SHIFT_B_TO_MB);
        mValues[IS_LOW_MEMROY] = Boolean.toString(mMemoryInfo.lowMemory);
    }
}
