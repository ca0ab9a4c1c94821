/*
 * Immutable holder for a token and what describes it: owning zid, user and app ids, network,
 * validity flag and expiry count, exposed through getters.
 */
package com.meldelix.api.util;

public class AuthTokenInfo {
    private String mZid;
    private String mUserId;
    private String mAppId;
    private String mToken;
    private String mNetwork;
    private Boolean mValid;
    private Integer mExpires;

    /**
     * Short form for token checks: userId, appId and network stay null, and toString then prints
     * them as "null".
     */
    public AuthTokenInfo(String zid, Boolean valid, Integer expires, String token) {
        this.mZid = zid;
        this.mValid = valid;
        this.mExpires = expires;
        this.mToken = token;
    }

    /**
     * The netId argument is the value getNetwork() returns.
     */
    public AuthTokenInfo(String zid, String userId, String appId, String netId, Boolean valid, Integer expires, String token) {
        this.mValid = valid;
        this.mExpires = expires;
        this.mAppId = appId;
        this.mUserId = userId;
        this.mZid = zid;
        this.mNetwork = netId;
        this.mToken = token;
    }

    public String getZid() {
        return mZid;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public String getToken() {
        return mToken;
    }

    public Integer getExpires() {
        return mExpires;
    }

    public Boolean isValid() {
        return mValid;
    }

    @Override
    public String toString() {
        // The token itself is included in this text and the valid flag is left out, so this output
        // carries a live credential wherever it is logged.
        return "zid:" + mZid + ", appId:" + mAppId + ", userId:" + mUserId + ", token:" + mToken + ", expires:" + mExpires + ", network:" + mNetwork;
    }
}
