/*
 * Holds the Burstly ad settings and carries them between components as a Parcel. The publisher and
 * zone ids are fixed when it is built, while the view id, parameter strings and session life can
 * be set later, as DefaultAdManager does. CREATOR rebuilds an instance by reading the fields in
 * the exact order writeToParcel writes them.
 */
package com.meldelix.toybox.ads.burstly;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldelix.toybox.ads.AdConfig;

public class BurstlyAdConfig extends AdConfig {

    public static final String BANNER = "banner";
    public static final String INTERSTITIAL = "activityinterstitial";

    /**
     * Reads the fields back in write order: publisher id and zone id go to the constructor, then
     * view id, the two parameter strings and session life go through the setters.
     */
    public static final Parcelable.Creator<BurstlyAdConfig> CREATOR = new Parcelable.Creator<BurstlyAdConfig>() {
        public BurstlyAdConfig createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first string read is the
            // publisher id and the second is the zone id, matching the write order.
            BurstlyAdConfig config = new BurstlyAdConfig(in.readString(), in.readString());
            config.setBurstlyViewId(in.readString());
            config.setCrParams(in.readString());
            config.setPubTargetingParams(in.readString());
            config.setDefaultSessionLife(in.readInt());
            return config;
        }

        public BurstlyAdConfig[] newArray(int size) {
            return new BurstlyAdConfig[ size ];
        }
    };

    /**
     * Set only by the constructor, so they cannot change once the config exists.
     */
    private final String mPublisherId;
    private final String mZoneId;

    private String mBurstlyViewId;
    private String mCrParams;
    private String mPubTargetingParams;
    /**
     * Stays 0 until it is set. DefaultAdManager sets it to 30 only for banners.
     */
    private int mDefaultSessionLife;

    public BurstlyAdConfig(String publisherId, String zoneId) {
        mPublisherId = publisherId;
        mZoneId = zoneId;
    }

    public AdProvider getAdProvider() {
        return AdProvider.Burstly;
    }

    public String getPublisherId() {
        return mPublisherId;
    }

    public String getZoneId() {
        return mZoneId;
    }

    public String getCrParams() {
        return mCrParams;
    }

    public String getBurstlyViewId() {
        return mBurstlyViewId;
    }

    public String getPubTargetingParams() {
        return mPubTargetingParams;
    }

    public int getDefaultSessionLife() {
        return mDefaultSessionLife;
    }

    public void setBurstlyViewId(String mBurstlyViewId) {
        this.mBurstlyViewId = mBurstlyViewId;
    }

    public void setCrParams(String crParams) {
        this.mCrParams = crParams;
    }

    public void setPubTargetingParams(String pubTargetingParams) {
        this.mPubTargetingParams = pubTargetingParams;
    }

    public void setDefaultSessionLife(int defaultSessionLife) {
        this.mDefaultSessionLife = defaultSessionLife;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the config holds only strings and an int, with no file descriptors.
        return 0;
    }

    /**
     * The order here must match CREATOR exactly: publisher id, zone id, view id, cr params,
     * targeting params, session life. If either side is reordered, the values land in the wrong
     * fields.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPublisherId);
        dest.writeString(mZoneId);
        dest.writeString(mBurstlyViewId);
        dest.writeString(mCrParams);
        dest.writeString(mPubTargetingParams);
        dest.writeInt(mDefaultSessionLife);
    }
}
