/*
 * Stand-in for the Google Play Licensing library (LVL): holds what the caller gives it and
 * obfuscates nothing, since the stand-in policy stores nothing. Written from the project's callers only.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    private final byte[] mSalt;
    private final String mApplicationId;
    private final String mDeviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        mSalt = salt;
        mApplicationId = applicationId;
        mDeviceId = deviceId;
    }
}
