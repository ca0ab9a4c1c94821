/*
 * Collects ZTrack fields through chained setters. On submit, it passes them to one of four
 * AnalyticsManager calls, chosen by event type and by which fields were set. Count events use the
 * sampled count when a sample rate was set and the nine-argument count otherwise. Associate events
 * use the three-argument association when a device ID was set and the seven-argument one
 * otherwise. Unset fields stay null, or false for the timestamp flag, and are passed through
 * unchanged.
 */
package com.meldelix.toybox.analytics;

import com.meldelix.toybox.Toybox;

public class AnalyticsZTrackBuilder {

    public enum ZTrackEvent {
        Count,
        Associate;
    }

    private String mDeviceId;
    private String mUId;
    private String mKey;
    private String mCounter;
    private String mKingdom;
    private String mPhylum;
    private String mClass;
    private String mFamily;
    private String mValue;
    private String mMilestone;
    private String mGenus;
    /**
     * Boxed so that null means no rate was set; even setSampleRate(0) selects the sampled path.
     */
    private Integer mSampleRate;
    private boolean mIncludeTimeStamp;
    private ZTrackEvent mEvent;


    public AnalyticsZTrackBuilder(ZTrackEvent event) {
        mEvent = event;
    }


    /**
     * Looks up the manager at submit time. For example, Count with setCounter("c") and
     * setSampleRate(10) calls ztSampledCount with "c", rate 10 and null for the other strings.
     */
    public void submit() {
        AnalyticsManager manager = Toybox.getAnalyticsManager();
        if (mEvent == ZTrackEvent.Count) {
            if (mSampleRate != null) {
                manager.ztSampledCount(mCounter, mKingdom, mPhylum, mClass, mFamily, mValue, mMilestone, mSampleRate);
            } else {
                manager.ztCount(mCounter, mKingdom, mPhylum, mClass, mFamily, mGenus, mValue, mMilestone, mIncludeTimeStamp);
            }
        } else {
            // A device ID alone selects the short form, and the three fields are passed in the
            // order written. The builder is not reset after submit, so reusing it resends the same
            // fields.
            if (mDeviceId != null) {
                manager.ztAssociateWithUid(mDeviceId, mUId, mKey);
            } else {
                manager.ztAssociateWithUid(mUId, mKey, mKingdom, mPhylum, mClass, mValue, mIncludeTimeStamp);
            }
        }
    }

    public AnalyticsZTrackBuilder setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        return this;
    }

    public AnalyticsZTrackBuilder setUId(String uId) {
        mUId = uId;
        return this;
    }

    public AnalyticsZTrackBuilder setKey(String key) {
        mKey = key;
        return this;
    }

    public AnalyticsZTrackBuilder setCounter(String counter) {
        mCounter = counter;
        return this;
    }

    public AnalyticsZTrackBuilder setKingdom(String kingdom) {
        mKingdom = kingdom;
        return this;
    }

    public AnalyticsZTrackBuilder setPhylum(String phylum) {
        mPhylum = phylum;
        return this;
    }

    public AnalyticsZTrackBuilder setClass(String clazz) {
        mClass = clazz;
        return this;
    }

    public AnalyticsZTrackBuilder setFamily(String family) {
        mFamily = family;
        return this;
    }

    public AnalyticsZTrackBuilder setValue(String value) {
        mValue = value;
        return this;
    }

    public AnalyticsZTrackBuilder setMilestone(String milestone) {
        mMilestone = milestone;
        return this;
    }

    public AnalyticsZTrackBuilder setGenus(String genus) {
        mGenus = genus;
        return this;
    }

    public AnalyticsZTrackBuilder setIncludeTimestamp(boolean includeTimeStamp) {
        mIncludeTimeStamp = includeTimeStamp;
        return this;
    }

    public AnalyticsZTrackBuilder setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        return this;
    }

}
