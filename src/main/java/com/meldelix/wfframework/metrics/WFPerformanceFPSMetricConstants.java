/*
 * Holds the game-list scrolling frame-rate key, which the FPS builder assigns at run time.
 */
package com.meldelix.wfframework.metrics;

public class WFPerformanceFPSMetricConstants {
	public static int METRIC_GAME_LIST_SCROLLING;

}
