/*
 * Abstract parcelable ad settings, where each subclass reports the ad provider it targets.
 */
package com.meldelix.toybox.ads;

import android.os.Parcelable;

public abstract class AdConfig implements Parcelable {

    public enum AdProvider {
        Burstly,
        MoPub
    }

    public abstract AdProvider getAdProvider();

}
