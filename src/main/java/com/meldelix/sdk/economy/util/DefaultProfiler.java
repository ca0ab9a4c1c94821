/*
 * Keeps one Profile per key in a synchronized map on a single shared instance. startProfile
 * creates a profile, checkpoint adds to it, and stopProfileAndPrint ends it, logs it and forgets
 * it.
 */
package com.meldelix.sdk.economy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Profiler on top of Profile. Profiles are only kept while EconomyConstants.PROFILER_MODE is on;
 * otherwise every call does nothing.
 */
public class DefaultProfiler implements Profiler {
    private static final String LOG_TAG = DefaultProfiler.class.getSimpleName();
    private static final DefaultProfiler mInstance = new DefaultProfiler();

    private final Map<String, Profile> mProfiles = new HashMap<String, Profile>();

    public static DefaultProfiler getInstance() {
        return mInstance;
    }

    private DefaultProfiler() {
    }

    @Override
    public synchronized void startProfile(String key) {
        // With the mode off nothing is stored, so the later checkpoint and stop calls find no
        // profile and do nothing.
        if (EconomyConstants.PROFILER_MODE) {
            // Starting a key again replaces the running profile, and its earlier checkpoints are
            // lost.
            mProfiles.put(key, new Profile(key, LOG_TAG));
        }
    }

    @Override
    public synchronized void checkpoint(String key, String description) {
        Profile profile = mProfiles.get(key);
        if (profile != null) {
            profile.checkpoint(description);
        }
    }

    @Override
    public synchronized void stopProfileAndPrint(String key, boolean success) {
        // The profile is removed before it is printed, so each one prints at most once and a
        // second stop with the same key does nothing.
        Profile profile = mProfiles.remove(key);
        if (profile != null) {
            profile.end();
            EconomyLog.d(profile.getLogTag(), (success ? "SUCCESS " : "FAILURE ") + profile.toString());
        }
    }
}
