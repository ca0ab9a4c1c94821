/*
 * Keeps one Profile per name in a map guarded by the map's own lock, so a profile may start, take
 * checkpoints and stop on different threads. Stopping removes the entry, ends the profile and logs
 * it only in profiler mode.
 */
package com.meldelix.toybox.profiler;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.util.Profile;
import com.meldelix.toybox.ToyboxConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Profiler on the economy's Profile timers; logs only when ToyboxConstants.PROFILER_MODE is on.
 */
public class DefaultProfiler implements Profiler {

    private static final String LOG_TAG = "Profiler";

    /**
     * Created with the class, so getInstance needs no locking.
     */
    private static final DefaultProfiler sSingleton = new DefaultProfiler();

    private final Map<String, Profile> mProfiles = new HashMap<String, Profile>();

    public static DefaultProfiler getInstance() {
        return sSingleton;
    }

    private DefaultProfiler() {
    }

    /**
     * Starting a running name starts it over.
     */
    @Override
    public void startProfile(String name) {
        synchronized (mProfiles) {
            mProfiles.put(name, new Profile(name, LOG_TAG));
        }
    }

    @Override
    public void startProfile(String name, String firstCheckpoint) {
        startProfile(name);
        // The first checkpoint is added right after the start, through the same lock as any other
        // checkpoint.
        checkpoint(name, firstCheckpoint);
    }

    @Override
    public void checkpoint(String name, String label) {
        synchronized (mProfiles) {
            Profile profile = mProfiles.get(name);
            if (profile != null) {
                profile.checkpoint(label);
            }
        }
    }

    @Override
    public void stopProfileAndPrint(String name) {
        Profile profile;
        synchronized (mProfiles) {
            // Removed under the lock but ended and logged outside it, so logging does not hold up
            // other threads.
            profile = mProfiles.remove(name);
        }
        if (profile != null) {
            profile.end();
            // The profile is ended and dropped even when profiler mode is off; only the logging is
            // skipped.
            if (ToyboxConstants.PROFILER_MODE) {
                Log.i(LOG_TAG, profile.toString());
            }
        }
    }

    @Override
    public boolean isProfileRunning(String name) {
        synchronized (mProfiles) {
            return mProfiles.containsKey(name);
        }
    }
}
