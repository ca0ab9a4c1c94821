package com.meldelix.gswf.event;

/**
 * An event reported by native code: its type and whether the activity it names starts or finishes.
 */
public class NativeEvent {
    /**
     * Both fields are fixed at construction. Subclasses read them directly, and the type is not
     * checked for null.
     */
    protected final String      mType;
    protected final boolean     mStart;

    public NativeEvent(String type, boolean start) {
        mType = type;
        mStart = start;
    }

    /**
     * @return              The event type, e.g. "refreshWithGame"
     */
    public String getType() {
        return mType;
    }

    /**
     * @return              true at the start of the activity, false when it has finished
     */
    public boolean isStart() {
        return mStart;
    }
}
