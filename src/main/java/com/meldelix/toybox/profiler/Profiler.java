package com.meldelix.toybox.profiler;

/**
 * Named wall-clock timers with checkpoints. Profiles may start and stop on different threads;
 * stopping or checkpointing a name that is not running does nothing.
 */
public interface Profiler {

    void startProfile(String name);

    /**
     * Starts the profile and records its first checkpoint in one call.
     */
    void startProfile(String name, String firstCheckpoint);

    void checkpoint(String name, String label);

    /**
     * Ends the profile and, in profiler mode, logs its checkpoints and total.
     */
    void stopProfileAndPrint(String name);

    /**
     * True between startProfile and stopProfileAndPrint for that name.
     */
    boolean isProfileRunning(String name);
}
