package com.meldelix.toybox.benchmark.metric;

/**
 * This represents a metric that needs to be manually collected.
 */
public interface ICollectableMetric extends IMetric {
    /**
     * Starts collecting this metric
     */
    public void startCollecting();

    /**
     * Stops collecting this metric
     */
    public void stopCollecting();

    /**
     * Collects this metric and updates the internal key/value pairs with the latest values.
     * (You may get them with {@link #getValue(int)})
     *
     * @param timeSinceLastCollection How much time has passed since last update
     */
    public void collectMetric(long timeSinceLastCollection);
}
