package com.meldelix.toybox.benchmark.metric;

import com.meldelix.core.util.Log;

/**
 * This is a base class that implements {@link ICollectableMetric}.
 *
 * Subclasses of this class must specify the names of the metrics names (keys) that they're interested in 
 * collecting and whether or not to enable or disable this metric. Here's an example of a subclass that 
 * computes the average CPU load over a window of time:
 *
 * <code>
 * public class AverageCpuMetric extends AbstractCollectableMetric {
 *   public static final String NAME = "Average CPU Load";
 *   
 *   private static final String[] KEYS = new String[]{
 *       "Average CPU Load",
 *   };
 *   
 *   private long cpu1 = 0;
 *   private long idle1 = 0;
 *   
 *   public AverageCpuMetric() {
 *       super(NAME, KEYS);
 *   }
 *   
 *   private int readProcStat() throws Exception {
 *       long cpu2, idle2;
 *       
 *       RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
 *       String load = null;
 *       try {
 *           load = reader.readLine();
 *       } finally {
 *           reader.close();
 *       }
 *       
 *       String[] toks = load.split(" ");
 *       
 *       idle2 = Long.parseLong(toks[5]);               
 *       cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
 *            + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
 *       
 *       long cpu = cpu2 - cpu1;
 *       long total = cpu + (idle2 - idle1);
 *       cpu1 = cpu2;
 *       idle1 = idle2;
 *       
 *       return (total > 0) ? (int)(100 * cpu / total) : -1;
 *   }
 *   
 *   protected void start() throws Exception {
 *       readProcStat();
 *   }
 *   
 *   protected void updateValues(long timeSinceLastUpdate) throws Exception {
 *       mValues[CPU_LOAD] = Integer.toString(readProcStat());
 *   }
 * }
 * </code>
 */
public abstract class AbstractCollectableMetric implements ICollectableMetric {

    /**
     * Placeholder stored in every value slot until the first successful updateValues call writes a
     * real value.
     */
    private static final String UNINITIALIZED = "Uninitialized";

    private final String mName;
    private final String[] mKeys;
    private boolean mEnabled;
    private boolean mRunning;

    /**
     * One slot per key, at the same index; subclasses write these in updateValues, and getValue
     * reads them without locking.
     */
    protected final String[] mValues;

    /**
     * Creates a metric with the specified name and keys.
     *
     * @param name The name (type of metric).
     * @param keys The number and names of the keys. These names are used when the metric is logged. The values for these keys are set in {@link #updateValues(long)}
     * 
     * @see MemoryAllocationMetric
     * @see MemoryAllocationMetric#KEYS
     */
    public AbstractCollectableMetric(final String name, final String[] keys) {
        mEnabled = true;
        mRunning = false;
        mName = name;
        mKeys = keys;
        // The keys array is kept, not copied, so a null keys array fails here and the key count is
        // fixed for the life of the metric.
        mValues = new String[mKeys.length];

        // Initialize values to something meaningful.
        for (int i = 0; i < mKeys.length; i++) {
            mValues[i] = UNINITIALIZED;
        }
    }

    protected void start() throws Exception {
    }

    /**
     * mRunning records that collection was requested even while disabled, so setEnabled can start
     * the metric later. Failures from start are logged, not thrown.
     */
    public synchronized void startCollecting() {
        try {
            mRunning = true;
            if (mEnabled)
                start();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "An error occured starting a metric.", e);
        }
    }

    protected void stop() throws Exception {
    }

    public synchronized void stopCollecting() {
        try {
            mRunning = false;
            if (mEnabled)
                stop();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "An error occured stopping a metric.", e);
        }
    }

    /**
     * This method is not synchronized and runs updateValues only while enabled, whether or not the
     * metric was started.
     */
    public void collectMetric(long timeSinceLastCollection) {
        if (mEnabled) {

            boolean errorDetected = false;
            try {
                updateValues(timeSinceLastCollection);
            } catch (Throwable e) {
                errorDetected = true;
                Log.w(getClass().getSimpleName(), "An error occured collecting a metric.", e);
            }
            
            // If there was a failure we stop and start the metric in case the failure
            // left the measurement in a bad state. This is needed for metrics which
            // collect statistics over periods of time (e.g. average runtime).
            if (errorDetected) {
                // Stop must come before start so the subclass measurement is reset from a fresh
                // baseline; both steps also swallow and log their own failures.
                this.stopCollecting();
                this.startCollecting();
            }
        }
    }

    public String getName() {
        return mName;
    }

    public int getCount() {
        return mKeys.length;
    }

    public String getKey(final int pIndex) {
        return mKeys[pIndex];
    }

    public String getValue(final int pIndex) {
        return mValues[pIndex];
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Flipping the flag while running starts the subclass when enabling; disabling stops it but
     * keeps mRunning set, so a later enable restarts it.
     */
    public synchronized void setEnabled(boolean enabled) {
        if (mEnabled != enabled) {

            // This stop call runs while still enabled, so stop is reached.
            if (!enabled && mRunning) {
                stopCollecting();
                mRunning = true;
            }

            mEnabled = enabled;

            if (enabled && mRunning)
                startCollecting();

        }
    }

    /**
     * This should be overriden in your subclass (unless your metric won't change).
     * At the time this runs the {@link #mValues} array should be populated with values
     * (one per metric key).
     */
    protected abstract void updateValues(long timeSinceLastCollection) throws Exception;
}
