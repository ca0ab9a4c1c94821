package com.meldelix.toybox.features;

import android.content.Context;

import java.util.List;

/**
 * Interface for boolean features.
 */
public interface FeatureManager {

    /**
     * Initializes the feature manager, adding the list of coded always enabled
     * features
     * and deactivating all the explicitly deactivated features
     **/
    public void initialize(Context context,
            List<String> explicitlyEnabledFeatures, List<String> explicitlyDisabledFeatures);

    /**
     * Sets the list of features that we should be running.
     *
     * @param    newFeatures    List of features that we're currently running.
     */
    public void commitFeatures(List<String> newFeatures);

    /**
     * Determine whether or not a feature is enabled.
     */
    public boolean isActive(String featureId);

    /**
     * Whether or not this feature manager is relying solely on shipped defaults.
     * This is true once initialized until a feature list has been committed.
     */
    public boolean isUsingDefaults();

    /**
     * Listeners can register to be updated about any changes to the features.
     */
    public void register(FeatureManagerListener cmdListener);

    /**
     * Removes the specified listener from receiving updates.
     */
    public void deregister(FeatureManagerListener cmdListener);
}
