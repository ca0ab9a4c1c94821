/*
 * Adds a game-list scrolling frame-rate metric to the toolkit's default set. It first generates
 * the metric's key in initializeKeys, then registers a metric that reports worst, average and best
 * values under the scroll_lobby label.
 */
package com.meldelix.wfframework.metrics;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.metrics.PerformanceFPSMetric;
import com.meldelix.toybox.metrics.ToyboxPerformanceFPSMetricBuilder;

import java.util.List;

public class WFPerformanceFPSMetricBuilder extends ToyboxPerformanceFPSMetricBuilder {

	private static final String LOG_TAG = WFPerformanceFPSMetricBuilder.class.getSimpleName();

	@Override
	protected void initializeKeys() {
		super.initializeKeys();
		WFPerformanceFPSMetricConstants.METRIC_GAME_LIST_SCROLLING = generateEventKey();
	}

	@Override
	protected void initializeAndGetMetrics(List<PerformanceFPSMetric> metrics) {
		// The base metrics are added first, so this one is appended after them.
		super.initializeAndGetMetrics(metrics);

		metrics.add(new PerformanceFPSMetric(WFPerformanceFPSMetricConstants.METRIC_GAME_LIST_SCROLLING) {
			@Override
			public void requestLogging() {
				long avg = getAverage();
				// An average of 0 or less sends nothing, so none of the three counts is logged.
				if (avg > 0) {
					// The minimum is logged as worst and the maximum as best, since a lower frame
					// rate is worse.
					Toybox.getAnalyticsManager().ztCount("perf", "worst", "scroll_lobby", null, null, String.valueOf(getMin()), null);
					Toybox.getAnalyticsManager().ztCount("perf", "average", "scroll_lobby", null, null, String.valueOf(avg), null);
					Toybox.getAnalyticsManager().ztCount("perf", "best", "scroll_lobby", null, null, String.valueOf(getMax()), null);
				}
			}
		});

	}

}
