package com.meldelix.sdk.economy.util;

/**
 * Times named blocks of work: start a profile, add checkpoints, then stop and print it.
 */
public interface Profiler {
    /**
     * The key names the profile; checkpoint and stop must pass the same key.
     */
    void startProfile(String key);

    void checkpoint(String key, String description);

    void stopProfileAndPrint(String key, boolean success);
}
