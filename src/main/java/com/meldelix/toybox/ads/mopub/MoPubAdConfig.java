/*
 * Holds a MoPub ad unit id and a Greystripe id as an AdConfig that reports the MoPub provider, and
 * writes both strings to a Parcel so that CREATOR can rebuild the config from it.
 */
package com.meldelix.toybox.ads.mopub;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldelix.toybox.ads.AdConfig;

public class MoPubAdConfig extends AdConfig {
    private final String mAdUnitId;
    private final String mGreystripeId;

    public MoPubAdConfig(String adUnitId, String greystripeId) {
        super();
        mAdUnitId = adUnitId;
        mGreystripeId = greystripeId;
    }

    @Override
    public AdConfig.AdProvider getAdProvider() {
        return AdConfig.AdProvider.MoPub;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getGreystripeId() {
        return mGreystripeId;
    }

    /* Parcelable Implementation */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR: ad unit id first, then Greystripe
        // id. Swapping either side swaps the two values.
        dest.writeString(mAdUnitId);
        dest.writeString(mGreystripeId);
    }

    public static final Parcelable.Creator<MoPubAdConfig> CREATOR = new Parcelable.Creator<MoPubAdConfig>() {

        @Override
        public MoPubAdConfig createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills adUnitId and
            // the second fills greystripeId, which matches writeToParcel.
            MoPubAdConfig adConfig = new MoPubAdConfig(
                    in.readString(),
                    in.readString()
                    );
            return adConfig;
        }

        @Override
        public MoPubAdConfig[] newArray(int size) {
            return new MoPubAdConfig[size];
        }
    };
}
