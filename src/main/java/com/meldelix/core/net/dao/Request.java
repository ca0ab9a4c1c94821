/*
 * A plain value holder for one stored request. It carries the owning client's id, the serialized
 * request bytes, a priority, a Wi-Fi-only flag and a creation value, and each field has a getter
 * and setter for the DAO to use.
 */
package com.meldelix.core.net.dao;

/**
 * Entity mapped to table REQUEST: one queued request of a client.
 */
public class Request {

    private Long id;
    private String clientId;
    private byte[] data;
    private int priority;
    private boolean wifiOnly;
    private long created;

    /**
     * Takes every column value at once; id is a nullable Long.
     */
    public Request(Long id, String clientId, byte[] data, int priority, boolean wifiOnly, long created) {
        this.id = id;
        this.clientId = clientId;
        this.data = data;
        this.priority = priority;
        this.wifiOnly = wifiOnly;
        this.created = created;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its contents changes this entity.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Keeps the given array as it is, without copying it.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

}
