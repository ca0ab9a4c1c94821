package com.meldelix.sdk.economy.util;

/**
 *
 * Class to handle the get/set, and base functionality for a profile checkpoint.
 */
public class ProfileCheckpoint {
    private long mTime;
    private String mDescription;

    public ProfileCheckpoint(String desc) {
        // The time is set once at creation; there is no setter.
        mTime = System.currentTimeMillis();
        mDescription = desc;
    }

    public long getTime() {
        return mTime;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString () {
        return mTime + " - " + mDescription;
    }
}
