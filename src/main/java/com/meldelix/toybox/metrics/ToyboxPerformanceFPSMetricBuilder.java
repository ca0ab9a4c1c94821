/*
 * Overrides both FPS metric builder hooks with empty bodies, so it adds no keys and no metrics.
 */
package com.meldelix.toybox.metrics;

import java.util.List;

public abstract class ToyboxPerformanceFPSMetricBuilder extends BasePerformanceFPSMetricBuilder {

  @Override
  protected void initializeAndGetMetrics(List<PerformanceFPSMetric> metrics) {
  }

  @Override
  protected void initializeKeys() {
  }
}
