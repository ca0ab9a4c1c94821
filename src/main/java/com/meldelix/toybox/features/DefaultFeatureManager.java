/*
 * Keeps the list of active feature ids and persists it as one newline-joined string in private
 * shared preferences. initialize must run first: it loads the cached list and applies the caller's
 * explicit enable and disable lists, and until then isActive answers false. commitFeatures
 * replaces the list when it differs, reapplies the same overrides, saves it and tells each
 * registered listener about every id that appeared or disappeared. initialize, commitFeatures,
 * isActive, register and deregister are synchronized on the one shared instance.
 */
package com.meldelix.toybox.features;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultFeatureManager implements FeatureManager {
    private static final String LOG_TAG          = DefaultFeatureManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static FeatureManager sSingleton     = new DefaultFeatureManager();

    public static FeatureManager getInstance() {
        return sSingleton;
    }

    private static final String SHARED_PREFS = "ZMFeatures";

    /**
     * Ids appended after every load and every changed commit; null means there are none.
     */
    private List<String> mExplicitlyEnabledFeatures = null;
    /**
     * Removed after the enabled ids are added, so an id in both lists always ends up inactive.
     */
    private List<String> mExplicitlyDisabledFeatures = null;
    private Set<FeatureManagerListener> mListeners = null;
    private boolean mInitialized      = false;
    /**
     * True from initialize until the first commitFeatures call, whether or not that call changed
     * anything.
     */
    private boolean mUsingDefaults    = true;
    /**
     * Active ids in insertion order. It can hold duplicates, because the overrides are appended
     * without a check.
     */
    private List<String> mFeatures    = null;
    private SharedPreferences mPreferences = null;


    private DefaultFeatureManager() {
        mInitialized = false;
        mFeatures = new ArrayList<String>();
        mListeners = new HashSet<FeatureManagerListener>();
    }

    /**
     * Storage is opened before loading because loadFeaturesFromCache reads mPreferences. Calling
     * initialize again reloads from the cache, discarding the in-memory list, and resets
     * mUsingDefaults to true.
     */
    public synchronized void initialize(Context context,
            List<String> explicitlyEnabledFeatures, List<String> explicitlyDisabledFeatures) {
        mPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        mExplicitlyEnabledFeatures = explicitlyEnabledFeatures;
        mExplicitlyDisabledFeatures = explicitlyDisabledFeatures;

        this.loadFeaturesFromCache();

        mInitialized = true;
        mUsingDefaults = true;
    }

    /**
     * Sets the list of features that we should be running.
     *
     * @param    newFeatures    List of features that we're currently running.
     */
    public synchronized void commitFeatures(List<String> newFeatures) {
        // With cached [a, b] and incoming [a, c], the sizes match, so the union {a, b, c} (3) is
        // compared with the distinct cached {a, b} (2), and the list counts as new. Incoming [b,
        // a] gives a union of 2 and counts as unchanged, so order alone never triggers an update.
        boolean hasNewFeatures = false;

        // Determine the incoming feature list is different from our cached list.
        if (newFeatures.size() != mFeatures.size()) {
            hasNewFeatures = true;
        } else {
            Set<String> featureSet = new HashSet<String>();
            for (String cmd : newFeatures) {
                featureSet.add(cmd);
            }

            for (String cmd : mFeatures) {
                featureSet.add(cmd);
            }

            // Compare against the distinct cached entries, since mFeatures may hold duplicates.
            if (featureSet.size() != new HashSet<String>(mFeatures).size()) {
                hasNewFeatures = true;
            }
        }

        if (hasNewFeatures) {
            // Determine the active state of our old feature set.
            Set<String> oldFeatureSet = new HashSet<String>();
            // Snapshot taken before mFeatures is cleared; both notification loops compare against
            // it.
            oldFeatureSet.addAll(mFeatures);

            // Set the incoming feature list as our final list.
            mFeatures.clear();
            mFeatures.addAll(newFeatures);

            // The overrides are reapplied here because the incoming list replaces everything,
            // including ids that were added at load time.
            if (mExplicitlyEnabledFeatures != null) {
                mFeatures.addAll(mExplicitlyEnabledFeatures);
            }

            if (mExplicitlyDisabledFeatures != null) {
                mFeatures.removeAll(mExplicitlyDisabledFeatures);
            }

            // Save our new feature list to the cache.
            this.saveFeaturesToCache();

            // Notify listeners of every feature that was added or removed.
            for (String featureId : mFeatures) {
                // Fires for ids present now but absent before. Every listener is called while this
                // thread still holds the manager's lock.
                if (!oldFeatureSet.contains(featureId)) {
                    for (FeatureManagerListener cmdListener : mListeners) {
                        cmdListener.onFeatureChanged(featureId);
                    }
                }
            }

            // This second pass reports ids that were active and are now gone, so every callback
            // for added ids comes before any callback for removed ones.
            for (String featureId : oldFeatureSet) {
                if (!mFeatures.contains(featureId)) {
                    for (FeatureManagerListener cmdListener : mListeners) {
                        cmdListener.onFeatureChanged(featureId);
                    }
                }
            }
        }

        // Runs even when nothing changed, so any commit marks the manager as no longer on
        // defaults.
        mUsingDefaults = false;
    }

    /**
     * Determine whether or not a feature is enabled.
     */
    public synchronized boolean isActive(String featureId) {
        // Before initialize every feature reads as inactive, including the explicitly enabled
        // ones.
        if (!mInitialized) {
            return false;
        }

        return mFeatures.contains(featureId);
    }

    public boolean isUsingDefaults() {
        return mUsingDefaults;
    }

    /**
     * Listeners live in a HashSet: registering the same object twice keeps one entry, and the
     * notification order is unspecified.
     */
    public synchronized void register(FeatureManagerListener listener) {
        mListeners.add(listener);
    }

    public synchronized void deregister(FeatureManagerListener listener) {

        mListeners.remove(listener);
    }

    /**
     * Loads the feature list saved on the device.
     */
    private void loadFeaturesFromCache() {
        try {
            String featuresString = mPreferences.getString("features", "");
            mFeatures.clear();
            // The saved text ends each id with a newline, and split drops trailing empty strings,
            // so the stored text "a\nb\n" loads as [a, b].
            Collections.addAll(mFeatures, featuresString.split("\\n"));

            if (mExplicitlyEnabledFeatures != null) {
                mFeatures.addAll(mExplicitlyEnabledFeatures);
            }

            // Applied last, so the disable list also removes matching ids read from the cache.
            if (mExplicitlyDisabledFeatures != null) {
                mFeatures.removeAll(mExplicitlyDisabledFeatures);
            }
        } catch (Exception exp) {
            // The exception is logged and swallowed, so initialize still marks the manager
            // initialized with whatever mFeatures holds at this point.
            Log.e(LOG_TAG, "loadFeaturesFromCache exception: " + exp);
        }
    }

    /**
     * Persist the active features to the cache.
     */
    private void saveFeaturesToCache() {
        try {
            StringBuilder outputString = new StringBuilder();
            for(String featureId : mFeatures) {
                // Writes each id followed by a newline, for example [a, b] becomes "a\nb\n", which
                // is the format loadFeaturesFromCache splits.
                outputString.append(featureId).append("\n");
            }

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("features", outputString.toString());
            SharedPreferencesCompat.apply(editor);
        } catch (Exception exp) {
            // Failures are only logged, so commitFeatures still updates memory and notifies
            // listeners when persisting fails.
            Log.e(LOG_TAG, "saveFeaturesToCache exception: " + exp);
        }
    }
}
