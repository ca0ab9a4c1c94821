package com.meldelix.wfframework.datamodel;

/**
 * One owned product tied to a game and a user, kept locally. It has no server id.
 */
public class WFGameInventoryItem extends WFModelObject {
    private final String mProductId;
    private final long mGameId;
    private final long mUserId;
    private final String mType;
    private final String mPlatform;

    public WFGameInventoryItem(String productId, long gameId, long userId, String type, String platform) {
        super();
        this.mProductId = productId;
        this.mGameId = gameId;
        this.mUserId = userId;
        this.mType = type;
        this.mPlatform = platform;
    }

    public WFGameInventoryItem(int primaryKey, String productId, long gameId, long userId, String type, String platform) {
        super(primaryKey);
        this.mProductId = productId;
        this.mGameId = gameId;
        this.mUserId = userId;
        this.mType = type;
        this.mPlatform = platform;
    }

    /**
     * Always 0, because inventory items have no server-side identity of their own.
     */
    @Override
    public long getServerId() {
        return 0;
    }

    public String getProductId() {
        return mProductId;
    }

    public long getGameId() {
        return mGameId;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getType() {
        return mType;
    }

    public String getPlatform() {
        return mPlatform;
    }

    @Override
    public String toString() {
        return String.format("<%s: %s (%s-%s)>",
                getClass().getName(),
                getProductId(), getType(), getPlatform());
    }
}
