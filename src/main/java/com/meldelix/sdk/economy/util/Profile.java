package com.meldelix.sdk.economy.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Used for profiling "blocks" of logic by starting a profile, creating checkpoints as necessary, and then finishing.
 * (What you'll most likely do is create the profile, have an onSuccess() block start, checkpoint, and end as needed.)
 * The {@link com.meldelix.sdk.economy.util.Profile#toString()} function will output a formatted listing of milestones set during the profile as well as their total durations.
 */
public class Profile {
    private String mKey;
    private String mLogTag;
    private List<ProfileCheckpoint> mCheckpoints;

    /**
     * Start time in milliseconds, taken when the profile is created.
     */
    private long mStart;
    /**
     * Stays -1 until end() is called; toString() omits end times and totals while it is -1.
     */
    private long mEnd;

    public Profile (String key, String logTag) {
        mKey = key;
        mLogTag = logTag;

        mStart = System.currentTimeMillis();
        mEnd = -1;

        mCheckpoints = new ArrayList<ProfileCheckpoint>();
    }

    public String getKey() {
        return mKey;
    }

    public String getLogTag() {
        return mLogTag;
    }

    public long getStart() {
        return mStart;
    }

    public long getEnd() {
        return mEnd;
    }

    /**
     * Returns the live list, so changes by callers show in toString().
     */
    public List<ProfileCheckpoint> getCheckPoints() {
        return mCheckpoints;
    }

    /**
     * Calling again moves the end time forward.
     */
    public void end() {
        mEnd = System.currentTimeMillis();
    }

    public void checkpoint(String desc) {
        mCheckpoints.add(new ProfileCheckpoint(desc));
    }

    @Override
    public String toString() {
        StringBuilder bldr = new StringBuilder();

        bldr.append(mKey);

        if (mCheckpoints.size() > 0) {
            bldr.append(" (").append(new Date(mStart).toString());

            if (mEnd != -1) {
                bldr.append(" to ").append(new Date(mEnd).toString());
            }

            bldr.append(")\n");

            // use a longer lasting reference point which changes after every append.
            long lastPoint = mStart;
            int index = 1;
            for (ProfileCheckpoint checkpoint : mCheckpoints) {
                bldr.append(index).append(") ").append(checkpoint.getTime() - lastPoint).append("ms - ").append(checkpoint.getDescription()).append('\n');
                lastPoint = checkpoint.getTime();
                index++;
            }

            if (mEnd != -1) {
                // The last step is measured from the final checkpoint to end(); the total covers
                // start to end.
                bldr.append(index).append(") ").append(mEnd - lastPoint).append("ms - ").append(" To end of profile").append('\n');
                bldr.append("TOTAL DURATION:  ").append(mEnd - mStart).append("ms");
            }
        } else {
            if (mEnd != -1) {
                // With no checkpoints only the total duration is shown, and nothing but the key if
                // the profile never ended.
                bldr.append(" - ").append(mEnd - mStart).append("ms").append('\n');
            }
        }

        return bldr.toString();
    }
}
