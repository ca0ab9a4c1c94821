package com.meldelix.toybox.benchmark.metric;

/**
 * A metric is filled with key/value pairs.
 *
 * The count is the number of pairs, the keys are the names of the the metrics you're interested in, the
 * values are the attribute value. You could create a simple metric like this:
 *
 * public class ExampleMetric implements IMetric {
 *   private int mTaterTots = 0;
 *
 *   public ExampleMetric(final int pTaterTots) {
 *      mTaterTots = pTaterTots;
 *   }
 *
 *   public int getCount() {
 *     return 1;
 *   }
 *
 *
 *   public String getKey(int pIndex) {
 *      return "Tater tots";
 *   }
 *
 *   public String getValue(int pIndex) {
 *      return "" + mTaterTots
 *   }
 * }
 *
 */
public interface IMetric {
    /**
     * What type of measurement is it? e.g., "InstructionCountMetric", "MemoryMetric" 
     * This is used for logging.
     */
    public String getName();

    /**
     * Tells the number of measurements comprising this metric.
     *
     * @return The number of key/value pairs.
     */
    public int getCount();

    /**
     * Returns the specified metric. You're responsible for knowing what each of these values means.
     * i.e., you need to know what the index and the meaning of this value is. This is for performance so that 
     * we don't need to allocate a container to do house keeping, but it means you need to know ahead of time 
     * what the values will be.   
     *
     * @param pIndex
     * @return The metric's name (a key, such as "Average CPU Usage")
     */
    public String getKey(int pIndex);

    /**
     * A value
     *
     * @param pIndex
     * @return The value of the metric (such as "60" say for a CPU percentage case)
     */
    public String getValue(int pIndex);

    /**
     * @return True if this metric is enabled.
     */
    public boolean isEnabled();
}
