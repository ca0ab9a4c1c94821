package com.meldelix.wfframework.datamodel;

import java.util.Map;

/**
 * A representation of a leaderboard entry for an instance of a
 * leaderboard object.
 */
public class WFLeaderboardEntry extends WFModelObject {
    private long mServerKey;
    private long mGWFUserId;
    private long mFacebookId;
    private Map<String, String> mCustomData;
    private String mOpponentDisplayName;
    private long mOpponentGWFId;

    public WFLeaderboardEntry() {
        super();
    }

    public WFLeaderboardEntry(int primaryKey, long serverKey, long gwfUserId, long facebookId, long opponentGWFId, String opponentDisplayName, Map<String,String> customData) {
        super(primaryKey);
        this.mServerKey = serverKey;
        this.mGWFUserId = gwfUserId;
        this.mFacebookId = facebookId;
        this.mOpponentGWFId = opponentGWFId;
        this.mOpponentDisplayName = opponentDisplayName;
        this.mCustomData = customData;
    }

    /**
     * This constructor uses the superclass default for the primary key, like the new-object
     * constructors of the other model classes.
     */
    public WFLeaderboardEntry(long serverKey, long gwfUserId, long facebookId, long opponentGWFId, String opponentDisplayName, Map<String,String> customData) {
        this.mServerKey = serverKey;
        this.mGWFUserId = gwfUserId;
        this.mFacebookId = facebookId;
        this.mOpponentGWFId = opponentGWFId;
        this.mOpponentDisplayName = opponentDisplayName;
        this.mCustomData = customData;
    }

    /**
     * The server key doubles as the server id. It is 0 for an instance made with the no-argument
     * constructor.
     */
    @Override
    public long getServerId() {
        return mServerKey;
    }

    public long getGWFId() {
        return mGWFUserId;
    }

    public long getFacebookId() {
        return mFacebookId;
    }

    public long getOpponentGWFId() {
        return mOpponentGWFId;
    }

    public String getOpponentDisplayName() {
        return mOpponentDisplayName;
    }

    public Map<String, String> getCustomData() {
        return mCustomData;
    }
}
