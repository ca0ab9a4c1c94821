/*
 * Holds the outcome of buying a single coin product: the coin balance, the change in coins, the
 * user, the product key and an inventory quantity. Every field is final and there are no setters,
 * so each instance keeps the values it was built with.
 */
package com.meldelix.wfframework.datamodel;

public class WFBuyCoinProductResult {

    private final int mCoinBalance;
    private final int mCoinDelta;
    private final int mUserId;
    private final String mProductKey;
    private final int mInventoryQuantity;

    public WFBuyCoinProductResult(final int coinBalance, final int coinDelta, final int userId, final String productKey, final int inventoryQuantity) {
        mCoinBalance = coinBalance;
        mCoinDelta = coinDelta;
        mUserId = userId;
        mProductKey = productKey;
        mInventoryQuantity = inventoryQuantity;
    }

    public int getCoinBalance() {
        return mCoinBalance;
    }

    public int getCoinDelta() {
        return mCoinDelta;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getProductKey() {
        return mProductKey;
    }

    public int getInventoryQuantity() {
        return mInventoryQuantity;
    }
}
