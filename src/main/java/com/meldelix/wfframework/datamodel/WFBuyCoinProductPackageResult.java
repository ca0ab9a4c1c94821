/*
 * Holds the outcome of buying a coin product package as values fixed at construction: the
 * resulting coin balance, the change in coins, the user, the package, and the summaries of the
 * products that were bought.
 */
package com.meldelix.wfframework.datamodel;

import com.meldelix.wfframework.payments.WFCoinProductPackage;

import java.util.List;

public class WFBuyCoinProductPackageResult {

    private final int mCoinBalance;
    private final int mCoinDelta;
    private final int mUserId;
    private final String mPackageId;
    /**
     * Keeps the very list passed to the constructor, with no copy, so later changes to that list
     * show through getPurchasedProducts even though the field is final.
     */
    private final List<WFCoinProductPackage.ProductSummary> mPurchasedProducts;

    public WFBuyCoinProductPackageResult(final int coinBalance, final int coinDelta, final int userId, final String productId, List<WFCoinProductPackage.ProductSummary> purchasedProducts) {
        mCoinBalance = coinBalance;
        mCoinDelta = coinDelta;
        mUserId = userId;
        // The constructor's productId argument is what getPackageId returns.
        mPackageId = productId;
        mPurchasedProducts = purchasedProducts;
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

    public String getPackageId() {
        return mPackageId;
    }

    public List<WFCoinProductPackage.ProductSummary> getPurchasedProducts() {
        return mPurchasedProducts;
    }
}
