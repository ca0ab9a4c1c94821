/*
 * Immutable holder for an account's zid, username and verification flag, read back through getters
 * and printed by toString.
 */
package com.meldelix.api.util;

public class AuthAccountInfo {
    private String mZid;
    private String mUsername;
    private Boolean mVerified;

    public AuthAccountInfo(String zid) {
        // Only a zid is known here, so username is left null and verified defaults to false.
        this(zid, null, false);
    }

    public AuthAccountInfo(String zid, String username, Boolean verified) {
        this.mZid = zid;
        this.mUsername = username;
        this.mVerified = verified;
    }

    public String getZid() {
        return mZid;
    }

    public String getUsername() {
        return mUsername;
    }

    public Boolean isVerified() {
        return mVerified;
    }

    @Override
    public String toString() {
        return "zid: " + mZid + ", username: " + mUsername + ", verified: " + mVerified.toString();
    }

}
