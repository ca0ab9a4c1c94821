/*
 * Callback receiving the id of each feature whose active state changed.
 */
package com.meldelix.toybox.features;

public interface FeatureManagerListener {
    void onFeatureChanged(String featureId);
}
