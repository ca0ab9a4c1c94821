package com.meldelix.wfframework.datamodel;

/**
 * A count held under a key. This is a local record only, and getServerId is always 0.
 */
public class WFInventoryItem extends WFModelObject {
    private final String mKey;
    private final int mCount;

    public WFInventoryItem(String key, int count) {
        super();
        this.mKey = key;
        this.mCount = count;
    }

    public WFInventoryItem(int primaryKey, String key, int count) {
        super(primaryKey);
        this.mKey = key;
        this.mCount = count;
    }

    @Override
    public long getServerId() {
        return 0;
    }

    public String getKey() {
        return mKey;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public String toString() {
        return String.format("<%s: %s (%d)>",
                getClass().getName(),
                getKey(), getCount());
    }
}
