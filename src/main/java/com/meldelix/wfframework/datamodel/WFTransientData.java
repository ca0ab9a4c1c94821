package com.meldelix.wfframework.datamodel;

/**
 * A value held under a key in the local "transientdata" table. This is a local record only, and
 * getServerId is always 0.
 */
public class WFTransientData extends WFModelObject {
    /**
     * The key is fixed for the life of the record. Only the value changes.
     */
    private final String mKey;
    private String mValue;

    public WFTransientData(int primaryKey, String key, String value) {
        super(primaryKey);
        this.mKey = key;
        this.mValue = value;
    }

    @Override
    public long getServerId() {
        // Never sent to the server, so there is no server id.
        return 0;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.format("<%s: %s = %s>",
                getClass().getName(),
                getKey(), getValue());
    }
}
