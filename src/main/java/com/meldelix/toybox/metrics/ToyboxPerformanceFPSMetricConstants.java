/*
 * Empty abstract holder that declares no FPS metric constants.
 */
package com.meldelix.toybox.metrics;

public abstract class ToyboxPerformanceFPSMetricConstants {
}
